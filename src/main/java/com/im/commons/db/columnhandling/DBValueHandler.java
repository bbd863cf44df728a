package com.im.commons.db.columnhandling;

import com.im.commons.db.ddl.DBDatabaseInfo.ColumnSQLType;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * Class used for building query for uis (tables, views, queries, ...). It has two
 * goals, to create update and select statments, based on provided names. Second is
 * to create row mapper and bind variables to prepared statement.
 * 
 */
public interface DBValueHandler<T> {

    /**
     * Returns array of column names.
     * @return column names
     */
    String[] getColumnNames();

    /**
     * Returns jdbc data types.
     * @return jdbc types
     */
    int[] getColumnJdbcTypes();

    /**
     * Returns column types of ColumnSQLType type.
     * @return column types
     */
    ColumnSQLType[] getColumnTypes();

    RowMapper<T> createRowMapper();

    /**
     * Reverse of {@link #createRowMapper()}. It is used for setting all variables of the
     * prepared statement which are contained in read from DBValue.
     *
     * @param stmt prepared statement
     * @param dbv data store
     * @param types jdbc types of prepared statement
     * @throws SQLException if thier type differs and can't be converted
     */
    void bindVariable(PreparedStatement stmt, T dbv, int[] types) throws SQLException;

    /**
     * Builds DBValue from values returned from getAssembledValueClasses. This is needed in DBValue updates.
     * @param values values of columns needed for DBValue
     * @return assembled dbvalue
     */
    T assembleValue(final Object[] values);

    /**
     * Reverse of assemble value. Converts from DBValue to array of values.
     * @param value dbvalue to be parsed
     * @return array of values contained in DBValue
     */
    Object[] dissasembleValue(final T value);

    Class<T> getAssembledValueClass();

    Class[] getDisassembledValuesClasses();
}

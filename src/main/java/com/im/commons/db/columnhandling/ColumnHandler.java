package com.im.commons.db.columnhandling;

import com.im.commons.db.SQLWriter;
import com.im.commons.db.ddl.DBDatabaseInfo.ColumnSQLType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.support.lob.LobHandler;

/**
 * Interface used for mapping java types with database types. And application
 * flow. It has two goal setting value for prepared statement and reading value
 * from result set.
 *
 * @param <T>
 *            Type of column.
 */
public interface ColumnHandler<T> {

    /**
     * Returns column name
     *
     * @see #setColumnName(String)
     * @return columnName
     */
    String getColumnName();

    /**
     * Sets column name.
     *
     * @see #getColumnName()
     * @param columnName
     */
    void setColumnName(String columnName);

    /**
     * Provides JDBC Type for prepared statement mapping.
     * 
     * @return JDBC type
     */
    int getJdbcType();

    ColumnSQLType getSqlType();

    /**
     * Sets JDBC type.
     * 
     * @param type
     */
    void setJdbcType(int type);

    void setSqlType(ColumnSQLType type);

    void setLobHandler(LobHandler value);

    LobHandler getLobHandler();

    SQLWriter getSqlWriter();

    void setSqlWriter(SQLWriter sqlWriter);

    /**
     * Reads value from result set.
     * 
     * @param rs
     * @return value read
     * @throws SQLException
     */
    T readValue(ResultSet rs) throws SQLException;

    /**
     * Sets value to the position for prepared statement.
     * 
     * @param stmt
     *            prepared statement
     * @param index
     *            position of the value int the prepared statement
     * @param value
     *            value
     * @throws SQLException
     */
    void bindValue(PreparedStatement stmt, int index, T value) throws SQLException;

    /**
     * Used for creation of prepared statement placeholder. This can be used for
     * complex expressions in prepared statement.
     * 
     * {@code
     * INSERT INTO TABLE1(COL1, COL2) VALUES (123, TO_DATE(?, 'dd-mm-yyyy')).
     * }
     * 
     * @return string which represents placeholder in prepared statement
     */
    String createPlaceHolder();

    /**
     * Returns value as string, which is formated for database.
     * 
     * @param value
     *            value
     * @return string that can be positioned directly into sql query (without
     *         the need for prepared statement)
     */
    String writeValue(T value);

    void close();

    Class<T> getType();
}

package com.im.commons.db.columnhandling.impl;

import com.im.commons.db.SQLWriter;
import com.im.commons.db.columnhandling.ColumnHandler;
import com.im.commons.db.ddl.DBDatabaseInfo.ColumnSQLType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.support.lob.LobCreator;
import org.springframework.jdbc.support.lob.LobHandler;

/**
 * Abstract ancestor for all {@link ColumnHandler}s.
 *
 * All dedicated method are called from public methods to switch between JDBC drivers.
 *
 */
public abstract class AbstractColumnHandler<T> implements ColumnHandler<T> {

    private String columnName;
    private LobHandler lobHandler;
    private LobCreator lobc;
    private int jdbcType;
    private ColumnSQLType sqlType;
    private SQLWriter sqlWriter;

    /**
     * Creates new instance.
     */
    protected AbstractColumnHandler() {
        // nothing
    }

    @Override
    public final String getColumnName() {
        return columnName;
    }

    @Override
    public final void setColumnName(final String columnName) {
        this.columnName = columnName;
    }

    @Override
    public final LobHandler getLobHandler() {
        return lobHandler;
    }

    @Override
    public final void setLobHandler(final LobHandler lobHandler) {
        this.lobHandler = lobHandler;
    }

    @Override
    public final int getJdbcType() {
        return jdbcType;
    }

    @Override
    public final void setJdbcType(final int jdbcType) {
        this.jdbcType = jdbcType;
    }

    @Override
    public final ColumnSQLType getSqlType() {
        return sqlType;
    }

    @Override
    public final void setSqlType(ColumnSQLType sqlType) {
        this.sqlType = sqlType;
    }

    /**
     * Provides cached {@link LobCreator}. If {@link LobCreator} is opened, it
     * is needed to {@link #close()} in order to release tmp resources during
     * sql execution.
     * 
     * @return lobCreator
     */
    protected LobCreator getLobCreator() {
        if (this.lobc == null) {
            this.lobc = getLobHandler().getLobCreator();
        }
        return this.lobc;
    }

    @Override
    public final void close() {
        if (this.lobc != null) {
            this.lobc.close();
            this.lobc = null;
        }
    }

    @Override
    public final SQLWriter getSqlWriter() {
        return sqlWriter;
    }

    @Override
    public final void setSqlWriter(final SQLWriter sqlWriter) {
        this.sqlWriter = sqlWriter;
    }

    @Override
    public final T readValue(final ResultSet rs) throws SQLException {
        return defaultMapRow(rs);
    }

    /**
     * Map current row to the field.
     *
     * @param rs result set which is mapped to the field
     * @return field
     * @throws SQLException if data could not be mapped
     */
    protected abstract T defaultMapRow(final ResultSet rs) throws SQLException;

    @Override
    public final void bindValue(final PreparedStatement stmt, final int index, final T value) throws SQLException {
        if (value == null) {
            stmt.setNull(index, this.getJdbcType());
        } else {
            defaultBindValue(stmt, index, value);
        }
    }

    /**
     * Sets value to the position for prepared statement.
     *
     * @param stmt prepared statement
     * @param index position of the value int the prepared statement
     * @param value value
     * @throws SQLException if type / data can't be processed
     */
    protected abstract void defaultBindValue(final PreparedStatement stmt, final int index, final T value) throws SQLException;

    @Override
    public final String createPlaceHolder() {
        return defaultCreatePlaceHolder();
    }

    /**
     * Creates place holder for prepared statement.
     *
     * @return place holder
     */
    protected String defaultCreatePlaceHolder() {
        return this.sqlWriter.writePlaceholderToSQL(this.getSqlType());
    }

    @Override
    public final String writeValue(final T value) {
        if (value == null) {
            return "NULL";
        } else {
            return defaultWriteValue(value);
        }
    }

    /**
     * Create representation of the value as a string placed to the query.
     *
     * @param value value to write
     * @return string representation of the value
     */
    protected String defaultWriteValue(final T value) {
        return this.sqlWriter.writeValueToSQL(value, this.getSqlType());
    }
}

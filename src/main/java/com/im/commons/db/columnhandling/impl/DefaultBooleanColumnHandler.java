/*
 * Reads and binds Boolean columns, storing 1 or 0 when the column's SQL type is not a boolean or
 * bit type.
 */
package com.im.commons.db.columnhandling.impl;

import com.im.commons.db.ddl.DBDatabaseInfo.ColumnSQLType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Default handler for {@link Boolean} columns.
 *
 */
final class DefaultBooleanColumnHandler extends AbstractColumnHandler<Boolean> {

    @Override
    protected Boolean defaultMapRow(ResultSet rs) throws SQLException {
        // getBoolean returns false for SQL NULL, so wasNull is what tells a stored false from a
        // missing value.
        final boolean value = rs.getBoolean(getColumnName());
        if (rs.wasNull()) {
            return null;
        } else {
            return value;
        }
    }

    @Override
    protected void defaultBindValue(PreparedStatement stmt, int index, Boolean value) throws SQLException {
        final ColumnSQLType sqlType = this.getSqlType();
        // True bound to a non-boolean type becomes setInt(index, 1); value is never null here
        // because bindValue handles null first.
        if (sqlType != ColumnSQLType.BOOL && sqlType != ColumnSQLType.BOOLEAN && sqlType != ColumnSQLType.BIT) {
            stmt.setInt(index, value.booleanValue() ? 1 : 0);
        } else {
            stmt.setBoolean(index, value.booleanValue());
        }
    }

    @Override
    public Class<Boolean> getType() {
        return Boolean.class;
    }
}

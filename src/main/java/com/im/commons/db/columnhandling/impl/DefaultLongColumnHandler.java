/*
 * Maps one column to and from a Long by column name, reading with getLong and binding with setLong
 * at the given placeholder index.
 */
package com.im.commons.db.columnhandling.impl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

final class DefaultLongColumnHandler extends AbstractColumnHandler<Long> {
    
    public DefaultLongColumnHandler() {
    }
    
    @Override
    protected Long defaultMapRow(ResultSet rs) throws SQLException {
        long value = rs.getLong(getColumnName());
        // getLong returns 0 for SQL NULL, so wasNull separates NULL from a real zero before
        // boxing.
        if ( rs.wasNull() ) {
            return null;
        }
        return value;
    }
    
    @Override
    protected void defaultBindValue(PreparedStatement stmt, int index, Long value) throws SQLException {
        stmt.setLong(index, value);
    }
    
    @Override
    public Class<Long> getType() {
        return Long.class;
    }
}

/*
 * Maps one column to and from an Integer by column name, reading with getInt and binding with
 * setInt at the given placeholder index.
 */
package com.im.commons.db.columnhandling.impl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

final class DefaultIntegerColumnHandler extends AbstractColumnHandler<Integer> {
    
    @Override
    protected Integer defaultMapRow(ResultSet rs) throws SQLException {
        int value = rs.getInt(getColumnName());
        // getInt returns 0 for SQL NULL, so wasNull separates NULL from a real zero.
        if ( rs.wasNull() ) {
            return null;
        }
        return value;
    }
    
    @Override
    protected void defaultBindValue(PreparedStatement stmt, int index, Integer value) throws SQLException {
        stmt.setInt(index, value);
    }
    
    @Override
    public Class<Integer> getType() {
        return Integer.class;
    }
}

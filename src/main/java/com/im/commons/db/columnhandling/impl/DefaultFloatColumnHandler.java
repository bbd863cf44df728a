/*
 * Maps one column to and from a Float by column name, reading with getFloat and binding with
 * setFloat at the given placeholder index.
 */
package com.im.commons.db.columnhandling.impl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

final class DefaultFloatColumnHandler extends AbstractColumnHandler<Float> {
    
    @Override
    protected Float defaultMapRow(ResultSet rs) throws SQLException {
        float value = rs.getFloat(getColumnName());
        // getFloat returns 0 for SQL NULL, so wasNull separates NULL from a real zero.
        if ( rs.wasNull() ) {
            return null;
        }
        return value;
    }
    
    @Override
    protected void defaultBindValue(PreparedStatement stmt, int index, Float value) throws SQLException {
        stmt.setFloat(index, value);
    }
    
    @Override
    public Class<Float> getType() {
        return Float.class;
    }
}

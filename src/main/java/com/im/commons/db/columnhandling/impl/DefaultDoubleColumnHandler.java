/*
 * Maps one column to and from a Double by column name, reading with getDouble and binding with
 * setDouble at the given placeholder index.
 */
package com.im.commons.db.columnhandling.impl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

final class DefaultDoubleColumnHandler extends AbstractColumnHandler<Double> {
    
    @Override
    protected Double defaultMapRow(ResultSet rs) throws SQLException {
        double value = rs.getDouble(getColumnName());
        // getDouble returns 0 for SQL NULL, so wasNull separates NULL from a real zero.
        if ( rs.wasNull() ) {
            return null;
        }
        return value;
    }
    
    @Override
    protected void defaultBindValue(PreparedStatement stmt, int index, Double value) throws SQLException {
        stmt.setDouble(index, value);
    }
    
    @Override
    public Class<Double> getType() {
        return Double.class;
    }
}

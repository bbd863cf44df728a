package com.im.commons.db.columnhandling.impl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

public class DefaultDateColumnHandler extends AbstractColumnHandler<Date> {
    
    @Override
    protected Date defaultMapRow(ResultSet rs) throws SQLException {
        switch ( getJdbcType() ) {
            case Types.DATE:
                // map out java.sql.Date value
                java.sql.Date date = rs.getDate(getColumnName());
                return (null == date) ? null : new Date(date.getTime());
                
            case Types.TIMESTAMP:
                // map out java.sql.Timestamp value, which extends Date
                // so we decompose it into a Date instance
                java.sql.Timestamp timestamp = rs.getTimestamp(getColumnName());
                return (null == timestamp) ? null : new Date(timestamp.getTime());
                
            default:
                throw new IllegalArgumentException("Unrecognised JDBC type for date: "
                        + getJdbcType());
        }
    }
    
    @Override
    protected void defaultBindValue(PreparedStatement stmt, int index, Date value) throws SQLException {
        if ( value instanceof java.sql.Date ) {
            stmt.setDate(index, (java.sql.Date) value);
        } else if ( value instanceof java.sql.Timestamp ) {
            stmt.setTimestamp(index, (java.sql.Timestamp) value);
        } else {
            stmt.setTimestamp(index, new java.sql.Timestamp(value.getTime()));
        }
    }
    
    @Override
    protected String defaultWriteValue(Date value) {
        // convert the value to a java.sql.Date and use its #toString - this should constrain the output to yyyy-MM-dd
        return new java.sql.Date(value.getTime()).toString();
    }
    
    @Override
    public Class<Date> getType() {
        return Date.class;
    }
}

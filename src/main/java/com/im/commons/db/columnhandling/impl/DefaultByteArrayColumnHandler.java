/*
 * Maps byte arrays to and from columns by JDBC type. Text and CLOB columns go through strings,
 * BLOB and binary columns through the LOB handler, and other types use raw bytes. Binding binary
 * and CLOB columns opens the cached LobCreator, so close() must follow execution.
 */
package com.im.commons.db.columnhandling.impl;

import com.im.commons.Pair;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.openide.util.NbBundle;

public class DefaultByteArrayColumnHandler extends AbstractColumnHandler<byte[]> {

    @Override
    protected byte[] defaultMapRow(ResultSet rs) throws SQLException {
        final String s;
        switch (getJdbcType()) {
            case Types.VARCHAR:
                s = rs.getString(getColumnName());
                break;
            case Types.BLOB:
                Pair<byte[], Boolean> blobValue = DefaultStringColumnHandler.getBlobAsBytes(getLobHandler(), rs, getColumnName());
                return blobValue == null ? null : blobValue.first;
            case Types.CLOB:
                Pair<StringBuilder, Boolean> clobValue = DefaultStringColumnHandler.getClobAsString(getLobHandler(), rs, getColumnName());
                if (clobValue == null) {
                    s = null;
                } else if (clobValue.second) {
                    String msg = NbBundle.getMessage(DefaultStringColumnHandler.class, "MSG_truncated_CLOB", clobValue.first.length());
                    s = clobValue.first.append(msg).toString();
                } else {
                    s = clobValue.first.toString();
                }
                break;
            default:
                return rs.getBytes(getColumnName());
        }

        if (s == null) {
            return null;
        }
        // Uses the platform default charset, as do the new String calls below.
        return s.getBytes();
    }

    @Override
    protected void defaultBindValue(PreparedStatement stmt, int index, byte[] value) throws SQLException {
        switch (getJdbcType()) {
            case Types.BINARY:
            case Types.BLOB:
            case Types.LONGVARBINARY:
            case Types.VARBINARY:
                // All four binary types share the LOB path.
                getLobCreator().setBlobAsBytes(stmt, index, value);
                break;
            case Types.CLOB:
                String s = new String(value);
                getLobCreator().setClobAsString(stmt, index, s);
                break;
            default:
                stmt.setBytes(index, value);
                break;
        }
    }

    @Override
    protected String defaultWriteValue(byte[] value) {
        // Converted to text first, so the registry's writer for the column type, such as the
        // quoting string writer, receives a String.
        String s = new String(value);
        return getSqlWriter().writeValueToSQL(s, getSqlType());
    }
    
    @Override
    public Class<byte[]> getType() {
        return byte[].class;
    }
}

package com.im.commons.db.columnhandling.impl;

import com.google.common.annotations.VisibleForTesting;
import com.im.commons.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;
import org.springframework.jdbc.support.lob.LobHandler;

/**
 * String and Character-based column handler base class
 */
public class DefaultStringColumnHandler
        extends AbstractColumnHandler<String> {
    
    private static final Logger LOG = Logger.getLogger(DefaultStringColumnHandler.class.getName());
    
    private static final String PROP_IS_HEX2RAW = "useHex2Raw";
    
    private static final Boolean DEFAULT_IS_HEX2RAW = Boolean.FALSE;
    
    private static final int MAX_LOB_DATA = Integer.getInteger("ijc.lobs.maxSize", 1024*1024); // 1MB
    
    @VisibleForTesting
    static final String HEX_TO_RAW_SYSTEM_PROP_NAME = "ijc.useHex2Raw";
    
    /**
     * To check if rawtohex option is set.
     */
    public static boolean isHexToRawSetFromCLI() {
        // delegate to HexToRawOptionProcessor
        return HexToRawOptionProcessor.isHexToRawSetFromCLI();
        
    }
    
    /**
     * To check if rawtohex option is set.
     */
    public static boolean isHexToRawGSK() {
        
        if ( isHexToRawSetFromCLI() || Boolean.getBoolean(HEX_TO_RAW_SYSTEM_PROP_NAME) ) {
            return true;
        }
        
        // We now have to check IDE's preference
        return NbPreferences.forModule(DefaultStringColumnHandler.class)
                .getBoolean(PROP_IS_HEX2RAW, DEFAULT_IS_HEX2RAW);
    }
    
    public static void setHexToRawGSK(boolean isHex2RawGSK) {
        // We now have to set GSK setting
        NbPreferences.forModule(DefaultStringColumnHandler.class)
                .putBoolean(PROP_IS_HEX2RAW, isHex2RawGSK);
    }
    
    @Override
    protected String defaultMapRow(ResultSet rs) throws SQLException {
        
        switch ( getJdbcType() ) {
            case Types.BLOB:
                // Map the BLOB column back to a byte array
                Pair<byte[], Boolean> blobValue = getBlobAsBytes(getLobHandler(), rs, getColumnName());
                if ( blobValue == null ) {
                    return null;
                }
                
                if ( blobValue.second ) {
                    String msg = NbBundle.getMessage(
                            DefaultStringColumnHandler.class,
                            "MSG_truncated_BLOB",
                            blobValue.first.length);
                    
                    // the BLOB was truncated; mark the fact
                    StringBuilder b = new StringBuilder();
                    b.append(new String(blobValue.first));
                    b.append(msg);
                    return b.toString();
                }
                
                // The String constructor will use the default character encoding if
                // one is not explicitly specified
                return new String(blobValue.first);
                
            case Types.CLOB:
                Pair<StringBuilder, Boolean> clobValue = getClobAsString(getLobHandler(), rs, getColumnName());
                if ( clobValue == null ) {
                    return null;
                }
                
                if ( clobValue.second ) {
                    String msg = NbBundle.getMessage(
                            DefaultStringColumnHandler.class,
                            "MSG_truncated_CLOB",
                            clobValue.first.length());
                    
                    // the CLOB was truncated; mark the fact
                    return clobValue.first.append(msg).toString();
                }
                
                return clobValue.first.toString();
                
            case Types.LONGVARBINARY:
            case Types.BINARY:
            case Types.VARBINARY:
                // Map out byte-array column back to string translating using the platform's default character set
                byte[] bytes = rs.getBytes(getColumnName());
                
                // If the bytes value is null, don't use new String() to avoid null creation
                if ( bytes == null ) {
                    return null;
                }
                
                // The String constructor will use the default character encoding if
                // one is not explicitly specified
                return new String(bytes);
                
            default:
                return rs.getString(getColumnName());
        }
    }
    
    @Override
    protected void defaultBindValue(PreparedStatement stmt, int index, String value) throws SQLException {
        // data will be inserted based on SQL type of the target column
        switch ( getJdbcType() ) {
            case Types.CLOB:
                // Map the value back to an CLOB
                getLobCreator().setClobAsString(stmt, index, value);
                break;
                
            case Types.BLOB:
            case Types.LONGVARBINARY:
            case Types.BINARY:
            case Types.VARBINARY:
                // Map the value back to an BLOB, using the platform's default character set
                byte[] bytes = value.getBytes();
                getLobCreator().setBlobAsBytes(stmt, index, bytes);
                break;
                
            default:
                stmt.setString(index, value);
                break;
        }
    }
    
    /**
     * Same as {@link org.springframework.jdbc.support.lob.LobHandler#getClobAsString(java.sql.ResultSet, java.lang.String)}
     * except the limit of characters from the CLOB value that this handler will read will be MAX_LOB_DATA
     */
    static Pair<StringBuilder, Boolean> getClobAsString(LobHandler lobHandler, ResultSet rs, String columnName)
            throws SQLException {
        Reader r = lobHandler.getClobAsCharacterStream(rs, columnName);
        
        // CLOB is null
        if ( r == null ) {
            return null;
        }
        
        // a failure on close is only reported when reading did not fail already
        boolean excThrown = false;
        try {
            LOG.log(Level.FINE, "Reading CLOB {0} with limit {1}", new Object[] {columnName, MAX_LOB_DATA});
            boolean truncated = false;
            StringBuilder b = new StringBuilder();
            char[] buffer = new char[1024];
            int total = 0;
            int size = 0;
            
            while ( -1 != (size = r.read(buffer)) ) {
                b.append(buffer, 0, size);
                total += size;
                
                if ( MAX_LOB_DATA > 0 && total > MAX_LOB_DATA ) {
                    truncated = true;
                    break;
                }
            }
            LOG.log(Level.FINE, "Read {0} chars from CLOB {1} with limit {2}", new Object[] {total, columnName, MAX_LOB_DATA});
            return Pair.of(b, truncated);
        } catch ( IOException ioe ) {
            excThrown = true;
            throw new SQLException(ioe);
        } finally {
            try {
                r.close();
            } catch ( IOException ioe ) {
                if ( !excThrown ) {
                    throw new SQLException(ioe);
                }
            }
        }
    }
    
    /**
     * Same as {@link org.springframework.jdbc.support.lob.LobHandler#getBlobAsBytes(java.sql.ResultSet, java.lang.String)}
     * except the limit of bytes from the BLOB value that this handler
     * will read will be MAX_LOB_DATA
     */
    static Pair<byte[], Boolean> getBlobAsBytes(LobHandler lobHandler, ResultSet rs, String columnName)
            throws SQLException {
        
        InputStream is = lobHandler.getBlobAsBinaryStream(rs, columnName);
        
        // BLOB is null
        if ( is == null ) {
            return null;
        }
        
        // a failure on close is only reported when reading did not fail already
        boolean excThrown = false;
        LOG.log(Level.FINE, "Reading BLOB {0} with limit {1}", new Object[] {columnName, MAX_LOB_DATA});
        try ( ByteArrayOutputStream baos = new ByteArrayOutputStream() ) {
            boolean truncated = false;
            byte[] buffer = new byte[1024];
            int total = 0;
            int size = 0;
            
            while ( -1 != (size = is.read(buffer)) ) {
                baos.write(buffer, 0, size);
                total += size;
                
                if ( MAX_LOB_DATA > 0 && total > MAX_LOB_DATA ) {
                    truncated = true;
                    break;
                }
            }
            LOG.log(Level.FINE, "Read {0} bytes from BLOB {1} with limit {2}", new Object[] {total, columnName, MAX_LOB_DATA});
            return Pair.of(baos.toByteArray(), truncated);
        } catch ( IOException ioe ) {
            excThrown = true;
            throw new SQLException(ioe);
        } finally {
            try {
                is.close();
            } catch ( IOException ioe ) {
                if ( !excThrown ) {
                    throw new SQLException(ioe);
                }
            }
        }
    }
    
    @Override
    public Class<String> getType() {
        return String.class;
    }
}

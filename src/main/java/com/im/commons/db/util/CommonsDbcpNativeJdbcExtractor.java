/*
 * Unwraps a connection from the DBCP pool to the innermost connection it delegates to.
 */
package com.im.commons.db.util;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbcp2.DelegatingConnection;

/**
 * Finds the driver's own connection behind the pool's wrappers.
 */
final class CommonsDbcpNativeJdbcExtractor {

    Connection getNativeConnection(Connection con) throws SQLException {
        if (con instanceof DelegatingConnection) {
            Connection inner = ((DelegatingConnection<?>) con).getInnermostDelegateInternal();
            // A wrapper with no inner connection, or a connection that is not a DBCP wrapper, is
            // returned as given.
            if (inner != null) {
                return inner;
            }
        }
        return con;
    }
}

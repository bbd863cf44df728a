/*
 * Lends pooled JDBC connections to ConnectionHandler instances. prepareConnectionHandler takes a
 * connection through Spring's DataSourceUtils, unwraps it to the native connection, and records
 * native connection → CR, where CR holds the pool wrapper and a use count.
 * releaseConnectionHandler detaches the native connection, closes the handler, pops the wrapper
 * and hands it back through DataSourceUtils. Calls must pair: each prepare adds one to the count,
 * each release takes one away, and the entry goes at zero. UNWRAPPED_CONNECTIONS is a WeakHashMap,
 * so an entry also disappears once its native connection is no longer strongly referenced. Map and
 * CR access happens under the map's monitor. The no-transaction variant builds a self-connecting
 * handler and does not use the map.
 */
package com.im.commons.db.util;

import beldetia.util.ConnectionHandler;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.im.commons.db.datasource.BaseDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * Connection handling support for user's database sessions.
 */
public final class ConnectionHandlerSupport {

    private static final Logger LOG = Logger.getLogger(ConnectionHandlerSupport.class.getName());

    /**
     * TODO: Use concurrent collection if ConnectionHandler class is thread-safe
     * TODO: Or remove if ConnectionHandler/ConnectionPool/etc is thread-safe
     */
    @VisibleForTesting
    static final Map<Connection, CR> UNWRAPPED_CONNECTIONS = new WeakHashMap<>();

    /**
     * Release the ConnectionHandler and return JDBC Connection to the Connection pool.
     *
     * @param ch ConnectionHandler
     * @param src Connection pool
     */
    public static void releaseConnectionHandler(final ConnectionHandler ch, final DataSource src) {
        final Connection nativeConnection = ch.getConnection();
        // The handler's connection is cleared before close. The native connection is not closed
        // here; it goes back to the pool below.
        ch.setConnection(null);
        try {
            ch.close();
        } catch (SQLException sqle) {
            // c'est la vie
            LOG.log(Level.WARNING, null, sqle);
        }
        // If the connection was never recorded, popConnectionWrapper returns it unchanged, so that
        // same object is released. This is the case when unwrapping failed and the wrapper itself
        // was handed out.
        Connection c = popConnectionWrapper(nativeConnection);
        // DataSourceUtils.releaseConnection leaves a connection bound to the current Spring
        // transaction open. Other connections are closed, which returns them to the pool.
        DataSourceUtils.releaseConnection(c, src);
    }

    /**
     * Returns the real(native) JDBC Connection, even if embedded in Connection pooling wrapper...
     *
     * @param c JDBC connection (potentially) wrapped by a connection pool
     * @return the real(native) connection, unwrapped, or <code>c</code> itself, if can't be unwrapped
     */
    private static Connection unwrapConnection(final Connection c) {
        final CommonsDbcpNativeJdbcExtractor extractor = new CommonsDbcpNativeJdbcExtractor();
        try {
            // If extraction throws SQLException, the catch returns c itself and records nothing.
            final Connection nativeConnection = extractor.getNativeConnection(c);

            synchronized (UNWRAPPED_CONNECTIONS) {
                CR record = UNWRAPPED_CONNECTIONS.get(nativeConnection);

                // Getting the same native connection again through the same wrapper, as with
                // repeated calls inside one transaction, reuses the record and raises its count.
                if (record == null) {
                    record = new CR(c);
                    UNWRAPPED_CONNECTIONS.put(nativeConnection, record);
                }

                // Getting the native connection through a different wrapper than the one recorded
                // throws IllegalStateException before the count is raised.
                if (record.getWrappedConnection() != c) {
                    throw new IllegalStateException(
                            "Connection was already unwrapped: record.wrappedConnection=" + record.getWrappedConnection() + ", c=" + c);
                }

                record.inc();
            }

            return nativeConnection;
        } catch (SQLException ex) {
            return c;
        }
    }

    /**
     * Prepare a ConnectionHandler (ConnectionHandler instance) for use.
     */
    public static ConnectionHandler prepareConnectionHandler(final DataSource dataSource, final String jchemPropertiesTableName) {
        final ConnectionHandler conh = new ConnectionHandler(true);
        // The handler receives the native connection, not the pool wrapper. The wrapper stays in
        // UNWRAPPED_CONNECTIONS until release.
        conh.setConnection(unwrapConnection(DataSourceUtils.getConnection(dataSource)));
        conh.setPropertyTable(jchemPropertiesTableName);

        // These checks confirm that driver, URL, login name and password are still unset, so the
        // handler holds only the given connection. If any is set, IllegalStateException is thrown.
        Preconditions.checkState(conh.getDriver() == null, "ConnectionHandler.driver");
        Preconditions.checkState(conh.getUrl() == null, "ConnectionHandler.url");
        Preconditions.checkState(conh.getLoginName() == null, "ConnectionHandler.loginName");
        Preconditions.checkState(conh.getPassword() == null, "ConnectionHandler.password");

        LOG.log(Level.FINE, "Created ConnectionHandler: {0}", conh);
        return conh;
    }

    public static ConnectionHandler prepareConnectionHandlerMutliConnectionNoTx(final DataSource dataSource, final String schemaPlusProptable) {
        Preconditions.checkNotNull(dataSource, "dataSource");
        // Only BaseDataSource can be used, because its driver class, URL and credentials are
        // copied into the handler, which then connects by itself.
        Preconditions.checkArgument(dataSource instanceof BaseDataSource, "Expecting BaseDataSource, but got: " + dataSource);

        try {
            final BaseDataSource dds = (BaseDataSource) dataSource;
            final ConnectionHandler ch = new ConnectionHandler();
            ch.setPropertyTable(schemaPlusProptable);
            ch.setDriver(dds.getDriverClassName());
            ch.setUrl(dds.getUrl());
            ch.setLoginName(dds.getUsername());
            ch.setPassword(dds.getPassword());
            ch.connectToDatabase();

            return ch;
        } catch (Exception e) {
            // Any failure, including one inside connectToDatabase, is logged at SEVERE and
            // rethrown unchecked as IllegalStateException.
            LOG.log(Level.SEVERE, "Error prepareConnectionHandlerMutliConnectionNoTx", e);
            throw new IllegalStateException(e);
        }
    }

    private static Connection popConnectionWrapper(final Connection raw) {
        synchronized (UNWRAPPED_CONNECTIONS) {
            final CR data = UNWRAPPED_CONNECTIONS.get(raw);

            if (data == null) {
                return raw;
            }

            // When the count drops to zero the entry is removed, so a later unwrap of the same
            // native connection starts a fresh record at zero.
            if (data.dec() == 0) {
                UNWRAPPED_CONNECTIONS.remove(raw);
            }

            return data.getWrappedConnection();
        }
    }

    /**
     * TODO: ref count can't be used in JRC code because Connection doesn't handle it properly
     */
    private static final class CR {

        private final Connection wrappedConnection;
        /**
         * count is changed only through inc and dec, with the map monitor held.
         */
        private int count;

        public CR(final Connection connection) {
            this.wrappedConnection = Preconditions.checkNotNull(connection, "connection");

            Logger.getLogger("TIMER").log(Level.FINE, "CR instances", new Object[]{ConnectionHandlerSupport.class.getSimpleName(), this});
        }

        public Connection getWrappedConnection() {
            // Each CR accessor fails with IllegalStateException unless the caller holds the
            // UNWRAPPED_CONNECTIONS monitor.
            Preconditions.checkState(Thread.holdsLock(UNWRAPPED_CONNECTIONS), "unwrappedConnections");
            return wrappedConnection;
        }

        public int inc() {
            Preconditions.checkState(Thread.holdsLock(UNWRAPPED_CONNECTIONS), "unwrappedConnections");
            count++;
            LOG.log(Level.FINE, "CR.inc(): count -> {0}; wrappedConnection: {1}", new Object[]{count, wrappedConnection});
            return count;
        }

        public int dec() {
            Preconditions.checkState(Thread.holdsLock(UNWRAPPED_CONNECTIONS), "unwrappedConnections");
            count--;
            LOG.log(Level.FINE, "CR.dec(): count -> {0}; wrappedConnection: {1}", new Object[]{count, wrappedConnection});
            return count;
        }

        public int getCount() {
            Preconditions.checkState(Thread.holdsLock(UNWRAPPED_CONNECTIONS), "unwrappedConnections");
            return count;
        }
    }

    /**
     * Used for testing.
     */
    static int getRefCount(final Connection nativeConnection) {
        // Returns 0 for a connection with no record, whether it was never unwrapped or was already
        // released to zero.
        Preconditions.checkNotNull(nativeConnection, "nativeConnection");
        synchronized (UNWRAPPED_CONNECTIONS) {
            final CR record = UNWRAPPED_CONNECTIONS.get(nativeConnection);
            return record == null ? 0 : record.getCount();
        }
    }

    /**
     * Has only static methods and no instances.
     */
    private ConnectionHandlerSupport() {
    }
}

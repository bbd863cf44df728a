package com.beldetia.spi.ijc.db;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Activates a pooled database connection meaning that this can be used
 * by the calling thread.
 *
 * @see ConnectionActivator.Provider
 */
public interface ConnectionActivator {

    /**
     * Activates the connection so that it can be used from the calling thread.
     *
     * <p>Note: This method is NOT responsible for closing the connection.
     * It has to be left open for the following calls.
     *
     * @param conn the pooled connection to activate.
     *
     * @throws java.sql.SQLException if activation of the connection failed.
     */
    void activate(Connection conn) throws SQLException;

    /**
     * Deactivates the connection after it was used by the calling thread.
     *
     * <p>Note: This method is NOT responsible for closing the connection.
     * It has to be left open for the following calls.
     *
     * @param conn the pooled connection to deactivate.
     *
     * @throws java.sql.SQLException if deactivation of the connection failed.
     */
    void deactivate(Connection conn) throws SQLException;

    public abstract static class Provider {

        protected Provider() {
        }

        /**
         * Creates a connection activator for the specified data source.
         *
         * @param scopingBaseDS the scoping data source of this JDBC platform.
         *
         * @return a new instance of {@code ConnectionActivator}.
         */
        public abstract ConnectionActivator create(DataSource scopingBaseDS);

    }

}

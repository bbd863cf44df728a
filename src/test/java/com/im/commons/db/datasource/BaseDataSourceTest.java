/*
 * Runs data source checks against the test databases, building a fresh BaseDataSource for each
 * test and closing it in a finally block. The tests cover per-thread connection sharing, a new
 * pool after the URL changes on an open data source, password checking through canGetConnection,
 * and refusal of a deprecated pool property.
 */
package com.im.commons.db.datasource;

import com.im.commons.db.TestDatabase;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import static org.junit.jupiter.api.Assertions.*;

class BaseDataSourceTest {

    /**
     * Reads the arguments as alternating key and value, so it expects an even count.
     */
    private static Properties props(String... keyValues) {
        Properties p = new Properties();
        for (int i = 0; i < keyValues.length; i += 2) {
            p.setProperty(keyValues[i], keyValues[i + 1]);
        }
        return p;
    }

    @ParameterizedTest
    @EnumSource(TestDatabase.class)
    void threadSharesOneConnectionUntilItsLastClose(TestDatabase db) throws Exception {
        // The pool gets maxTotal 3, which getPoolSize is expected to report.
        BaseDataSource ds = db.dataSource(props("custom.connection.pool.maxTotal", "3"));
        try {
            Connection c1 = ds.getConnection();
            Connection c2 = ds.getConnection();
            assertSame(c1, c2);
            // Another thread gets a different connection and closes it before returning, so only
            // the calling thread's connection counts as active.
            Connection other = CompletableFuture.supplyAsync(() -> {
                try (Connection c = ds.getConnection()) {
                    return c;
                } catch (SQLException ex) {
                    throw new IllegalStateException(ex);
                }
            }).get();
            assertNotSame(c1, other);
            assertEquals(3, ds.getPoolSize());
            assertEquals(1, ds.getNumActive());

            // Closing the second handle only ends one of the two uses; the shared connection stays
            // open and usable until the last close.
            c2.close();
            assertFalse(c1.isClosed());
            try (Statement st = c1.createStatement()) {
                // Derby needs a table in a SELECT, so it reads its one-row SYSIBM.SYSDUMMY1; the
                // others select from a subquery.
                st.execute("SELECT 1 FROM " + (db == TestDatabase.DERBY ? "SYSIBM.SYSDUMMY1" : "(SELECT 1) t"));
            }
            c1.close();
            assertTrue(c1.isClosed());
            assertEquals(0, ds.getNumActive());

            // After the last close the thread gets a new connection, which is again shared until
            // it is closed.
            Connection c3 = ds.getConnection();
            assertNotSame(c1, c3);
            assertSame(c3, ds.getConnection());
            // Closing the data source also closes connections still handed out; the finally block
            // then closes it a second time.
            ds.close();
            assertTrue(c3.isClosed());
        } finally {
            ds.close();
        }
    }

    @ParameterizedTest
    @EnumSource(TestDatabase.class)
    void urlChangeOnOpenDataSourceGoesOnWithNewPool(TestDatabase db) throws Exception {
        BaseDataSource ds = db.dataSource();
        try {
            Connection held = ds.getConnection();
            ds.getConnection();
            // Appends a separator so the URL differs: ';' for Derby attributes, '&' when a query
            // string exists as in MARIADB, '?' otherwise as in POSTGRESQL.
            String newUrl = db.url + (db == TestDatabase.DERBY ? ";" : db.url.contains("?") ? "&" : "?");
            ds.setUrl(newUrl);
            try (Connection c = ds.getConnection()) {
                assertFalse(c.isClosed());
            }
            // The connection held from the old pool is expected to be closed once the new pool has
            // served a connection.
            assertTrue(held.isClosed());
            assertEquals(newUrl, ds.getConnectionUrl());
        } finally {
            ds.close();
        }
    }

    @ParameterizedTest
    @EnumSource(value = TestDatabase.class, names = {"POSTGRESQL", "MARIADB"})
    void canGetConnectionTellsGoodFromWrongPassword(TestDatabase db) {
        BaseDataSource ds = db.dataSource();
        assertTrue(ds.canGetConnection());
        ds.setPassword("wrong");
        assertFalse(ds.canGetConnection());
    }

    @ParameterizedTest
    @EnumSource(value = TestDatabase.class, names = "DERBY")
    void deprecatedPoolPropertyIsRefused(TestDatabase db) {
        // The refusal is expected on the first getConnection, with a message that names the
        // property.
        BaseDataSource ds = db.dataSource(props("custom.connection.pool.maxActive", "3"));
        RuntimeException ex = assertThrows(RuntimeException.class, ds::getConnection);
        assertTrue(ex.getMessage().contains("custom.connection.pool.maxActive is no longer supported"), ex.getMessage());
    }
}

/*
 * Checks three process-wide switches against live databases. The first is SQL logging to
 * java.util.logging, driven by NetBeans preferences. The second is the hex-to-raw flag for string
 * columns, set by system property, by setter or by command line option. The third is adaptive
 * fetch sizing while a PostgreSQL result is read. loggedSql captures what jdbc.sqlonly logs for
 * one statement on a fresh Derby data source, and the logging test clears its preferences in
 * finally.
 */
package com.im.commons.db.impl;

import com.im.commons.db.TestDatabase;
import com.im.commons.db.columnhandling.impl.DefaultStringColumnHandler;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.db.util.AdaptiveFetchSizeComputation;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;
import org.netbeans.api.sendopts.CommandLine;
import org.openide.util.NbPreferences;

import static org.junit.jupiter.api.Assertions.*;

class LoggingHexToRawAndFetchSizeTest {

    /**
     * Attaches a capturing handler to jdbc.sqlonly, runs sql on a new Derby data source, then
     * closes it and detaches the handler; returns the messages in the order they arrived.
     */
    private static List<String> loggedSql(String sql) throws Exception {
        List<String> messages = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Keeps a record only if the logger named in it is currently loggable at the
                // record's level.
                if (Logger.getLogger(record.getLoggerName()).isLoggable(record.getLevel())) {
                    messages.add(record.getMessage());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger sqlOnly = Logger.getLogger("jdbc.sqlonly");
        sqlOnly.addHandler(handler);
        BaseDataSource ds = TestDatabase.DERBY.dataSource();
        try (Connection c = ds.getConnection(); Statement st = c.createStatement()) {
            st.execute(sql);
        } finally {
            ds.close();
            // Removed in finally so that later calls do not collect messages into this list.
            sqlOnly.removeHandler(handler);
        }
        return messages;
    }

    @Test
    void sqlReachesJavaLoggingWhenAJdbcLoggerIsOnWithPasswordsHidden() throws Exception {
        Preferences prefs = NbPreferences.forModule(Log4Jdbc4Setup.class);
        try {
            // Turns jdbc.sqlonly on at INFO through the jdbc.loggers preference before loggedSql
            // creates its data source.
            prefs.put("jdbc.loggers", "jdbc.sqlonly=INFO");
            // The comment passes a password to use_password, which the logged SQL must hide.
            String sql = "/* jchem_core_pkg.use_password('secret') */ VALUES 1";
            List<String> logged = loggedSql(sql);
            // Turning logging on is also expected to set log4jdbc.trim.sql to false.
            assertEquals("false", System.getProperty("log4jdbc.trim.sql"));
            assertEquals(1, logged.size(), logged.toString());
            assertTrue(logged.get(0).contains("use_password(<password hidden>)") && logged.get(0).contains("VALUES 1"), logged.get(0));
            assertFalse(logged.get(0).contains("secret"));

            prefs.remove("jdbc.loggers");
            // With jdbc.loggers removed, PROP_LOG_SQL_STATEMENTS alone turns SQL logging on and
            // off.
            prefs.putBoolean("PROP_LOG_SQL_STATEMENTS", true);
            assertEquals(1, loggedSql("VALUES 2").size());

            prefs.putBoolean("PROP_LOG_SQL_STATEMENTS", false);
            assertTrue(loggedSql("VALUES 3").isEmpty());
        } finally {
            prefs.remove("jdbc.loggers");
            prefs.remove("PROP_LOG_SQL_STATEMENTS");
        }
    }

    @Test
    void hexToRawIsSetBySettingSystemPropertyAndCommandLineOption() throws Exception {
        // Cleared first so that the system property check starts from false.
        DefaultStringColumnHandler.setHexToRawGSK(false);
        assertFalse(DefaultStringColumnHandler.isHexToRawGSK());
        // ijc.useHex2Raw=true turns the flag on even though the setter set it to false.
        System.setProperty("ijc.useHex2Raw", "true");
        assertTrue(DefaultStringColumnHandler.isHexToRawGSK());
        System.clearProperty("ijc.useHex2Raw");
        DefaultStringColumnHandler.setHexToRawGSK(true);
        assertTrue(DefaultStringColumnHandler.isHexToRawGSK());
        DefaultStringColumnHandler.setHexToRawGSK(false);
        assertFalse(DefaultStringColumnHandler.isHexToRawGSK());

        StringWriter usage = new StringWriter();
        // The option must appear in the usage text together with its description.
        CommandLine.getDefault().usage(new PrintWriter(usage));
        assertTrue(usage.toString().contains("--useHexToRaw") && usage.toString().contains("Write text values to binary columns through HEXTORAW"), usage.toString());
        // Processing the option sets the flag and records that it came from the command line.
        CommandLine.getDefault().process("--useHexToRaw");
        assertTrue(DefaultStringColumnHandler.isHexToRawSetFromCLI());
        assertTrue(DefaultStringColumnHandler.isHexToRawGSK());
    }

    @Test
    void adaptiveFetchSizeWalksEveryRowWithinItsBounds() throws Exception {
        BaseDataSource ds = TestDatabase.POSTGRESQL.dataSource();
        try (Connection c = ds.getConnection(); Statement st = c.createStatement()) {
            // PostgreSQL's driver only fetches in batches with autocommit off and a fetch size
            // set; the transaction is rolled back at the end.
            c.setAutoCommit(false);
            st.setFetchSize(500);
            try (ResultSet rs = st.executeQuery("SELECT g FROM generate_series(1, 20000) g")) {
                // The wrapper is advanced instead of rs, while values are still read from rs.
                AdaptiveFetchSizeComputation rows = new AdaptiveFetchSizeComputation(rs);
                List<Integer> fetchSizes = new ArrayList<>();
                int count = 0;
                while (rows.next()) {
                    // Rows must arrive in order with none skipped, so row n holds n.
                    assertEquals(++count, rs.getInt(1));
                    if (!fetchSizes.contains(rs.getFetchSize())) {
                        fetchSizes.add(rs.getFetchSize());
                    }
                }
                assertEquals(20000, count);
                // The fetch size must change at least once and stay between 500 and 150000.
                assertTrue(fetchSizes.size() > 1, fetchSizes.toString());
                assertTrue(fetchSizes.stream().allMatch(s -> s >= 500 && s <= 150000), fetchSizes.toString());
            }
            c.rollback();
        } finally {
            ds.close();
        }
    }
}

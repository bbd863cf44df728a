package com.im.commons.db.util;

import beldetia.sss.search.JChemSearchOptions;
import beldetia.util.ConnectionHandler;

import com.google.common.collect.ImmutableSet;
import com.im.commons.db.AbstractDatabasePlatform;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.JChemTableUpdater;
import com.im.commons.db.TestDatabase;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.progress.CancelException;
import com.im.commons.progress.DFFeedback;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.dbcp2.DelegatingConnection;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.transaction.support.TransactionTemplate;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The regeneration of chemistry tables through the stand-ins, the connection
 * handlers they work on and the search options, on PostgreSQL.
 */
class ChemistryTablesTest {

    /**
     * Shared by all tests. They are set once in fill and closed in close, so each test must leave
     * no connection active.
     */
    private static BaseDataSource ds;
    private static DatabasePlatform platform;

    /** Feedback that keeps what it is told. */
    private static final class Recorder implements DFFeedback {
        /**
         * Kept as "TYPE: text" so assertions can match exact strings such as "INFO: ...".
         */
        final List<String> messages = new ArrayList<>();
        final List<Integer> progress = new ArrayList<>();
        /**
         * The last determinate total, set back to 0 when switched to indeterminate.
         */
        int workunits;
        /**
         * Set by a test to make isCancelled answer true from the start.
         */
        boolean cancelled;

        @Override
        public void addMessage(Type type, String message, Throwable exception) {
            // Trims the message so surrounding whitespace does not break exact matches; a null
            // message would throw here.
            messages.add(type + ": " + message.trim());
        }

        @Override
        public void switchToDeterminate(int workunits) {
            this.workunits = workunits;
        }

        @Override
        public void switchToIndeterminate() {
            workunits = 0;
        }

        @Override
        public void progress(int workunit) {
            progress.add(workunit);
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }

    @BeforeAll
    static void fill() {
        ds = TestDatabase.POSTGRESQL.dataSource();
        platform = AbstractDatabasePlatform.create(ds);
        // chem.mols gets three rows and chem.empty none, so the updater test sees one table with
        // rows and one without.
        platform.executeDDL(new String[]{
            "DROP SCHEMA IF EXISTS chem CASCADE", "CREATE SCHEMA chem",
            "CREATE TABLE chem.mols (id INTEGER)", "INSERT INTO chem.mols VALUES (1), (2), (3)",
            "CREATE TABLE chem.empty (id INTEGER)"
        }, false);
    }

    @AfterAll
    static void close() throws Exception {
        ds.close();
    }

    @Test
    void updaterRegeneratesWithProgressUpdatesWithoutAndStopsOnCancel() throws Exception {
        // The handler is closed in the finally block, so its connection is returned even when an
        // assertion fails.
        ConnectionHandler conh = ConnectionHandlerSupport.prepareConnectionHandlerMutliConnectionNoTx(ds, "chem.jchemproperties");
        try {
            JChemTableUpdater updater = new JChemTableUpdater(conh, ImmutableSet.of("chem.mols", "chem.empty"));
            assertTrue(updater.getQuestion().startsWith("The structure tables must be updated"), updater.getQuestion());
            assertTrue(updater.getQuestion().contains("Tables affected: chem.mols"), updater.getQuestion());
            assertTrue(updater.getWarning().startsWith("Updating may take a long time"));

            Recorder feedback = new Recorder();
            updater.performNextAction(() -> feedback);
            // "1 of 1" shows that only chem.mols, the table with rows, counts as a regeneration.
            // "3 rows processed" matches the three rows inserted in fill.
            assertTrue(feedback.messages.contains("PROGRESS_NAME: Regenerating table 1 of 1"), feedback.messages.toString());
            assertTrue(feedback.messages.contains("PROGRESS_MESSAGE: 3 rows processed"), feedback.messages.toString());
            assertTrue(feedback.messages.contains("INFO: Regeneration of chem.mols finished: 3 rows"), feedback.messages.toString());
            // Progress is reported on a determinate scale of 1000 units, and every reported unit
            // must stay between 0 and 1000.
            assertEquals(1000, feedback.workunits);
            assertTrue(feedback.progress.stream().allMatch(p -> p >= 0 && p <= 1000), feedback.progress.toString());

            assertTrue(updater.hasMoreActions());
            // The second action updates chem.empty without progress monitoring.
            updater.performNextAction(() -> feedback);
            assertTrue(feedback.messages.contains("INFO: Updating chem.empty: done"), feedback.messages.toString());
            assertFalse(updater.hasMoreActions());
            // Once no actions remain, asking for the question is a state error.
            assertThrows(IllegalStateException.class, updater::getQuestion);

            Recorder cancelled = new Recorder();
            cancelled.cancelled = true;
            JChemTableUpdater again = new JChemTableUpdater(conh, ImmutableSet.of("chem.mols"));
            // Feedback that is cancelled before the action starts must make it throw
            // CancelException.
            assertThrows(CancelException.class, () -> again.performNextAction(() -> cancelled));

            // an interrupt while waiting for the worker stops as a cancel does
            JChemTableUpdater interrupted = new JChemTableUpdater(conh, ImmutableSet.of("chem.mols"));
            // The interrupt flag is set before the call, so the wait inside it is interrupted at
            // once.
            Thread.currentThread().interrupt();
            assertThrows(CancelException.class, () -> interrupted.performNextAction(() -> feedback));
            // Checks that the flag is still set and clears it, so the interrupt does not leak into
            // later tests.
            assertTrue(Thread.interrupted());
        } finally {
            conh.close();
        }
    }

    @Test
    void connectionHandlerWorksOnTheNativeConnectionAndGivesItBack() {
        // Outside a transaction, the handler takes its own connection from the pool.
        ConnectionHandler outside = ConnectionHandlerSupport.prepareConnectionHandler(ds, "chem.jchemproperties");
        Connection nativeConnection = outside.getConnection();
        // The handler must hold the unwrapped connection, not a DBCP DelegatingConnection; the
        // message names the class on failure.
        assertFalse(nativeConnection instanceof DelegatingConnection, nativeConnection.getClass().getName());
        assertEquals(1, ConnectionHandlerSupport.getRefCount(nativeConnection));
        assertEquals(1, ds.getNumActive());
        // Releasing drops the count to 0 and returns the connection to the pool.
        ConnectionHandlerSupport.releaseConnectionHandler(outside, ds);
        assertEquals(0, ConnectionHandlerSupport.getRefCount(nativeConnection));
        assertEquals(0, ds.getNumActive());

        new TransactionTemplate(platform.getTransactionManager()).executeWithoutResult(status -> {
            // Inside a transaction, both handlers must share the transaction's connection, counted
            // twice.
            ConnectionHandler first = ConnectionHandlerSupport.prepareConnectionHandler(ds, "chem.jchemproperties");
            ConnectionHandler second = ConnectionHandlerSupport.prepareConnectionHandler(ds, "chem.jchemproperties");
            assertSame(first.getConnection(), second.getConnection());
            assertFalse(first.getConnection() instanceof DelegatingConnection);
            assertEquals(2, ConnectionHandlerSupport.getRefCount(first.getConnection()));
            ConnectionHandlerSupport.releaseConnectionHandler(first, ds);
            ConnectionHandlerSupport.releaseConnectionHandler(second, ds);
            // After both handlers are released, the connection stays active because the
            // transaction still holds it.
            assertEquals(1, ds.getNumActive());
        });
        // It goes back to the pool only when the transaction ends.
        assertEquals(0, ds.getNumActive());
    }

    @Test
    void searchOptionsCarryAnOperationIdForNewerServersOnly() {
        JChemSearchOptions options = new JChemSearchOptions("t:s", "ctFilter:a,b");
        // The output starts with "sep=! ", then the init parameter and the options joined by "!",
        // then "usrOpId:" and an id.
        String withId = new JChemSearchOptionsWriter(new String[]{"init:1"}).generate(options, "5.12.3");
        assertTrue(withId.startsWith("sep=! init:1!t:s!ctFilter:a,b!usrOpId:"), withId);
        // The text after "usrOpId:" (8 characters) must be the first UUID found in the parameters.
        // The integer 1 adds none, since the first UUID found is the one from the string.
        assertEquals(withId.substring(withId.indexOf("usrOpId:") + 8), DBUtils.getUUIDsFromParams(new Object[]{1, withId}).get(0).toString());

        assertTrue(new JChemSearchOptionsWriter().generate(options, "5.12.2.1").contains("!usrOpId:"));
        String withoutId = new JChemSearchOptionsWriter().generate(options, "5.12.2");
        // At 5.12.2 nothing is appended. A writer made without arguments adds no init parameters.
        assertEquals("sep=! t:s!ctFilter:a,b", withoutId);
        assertTrue(DBUtils.getUUIDsFromParams(new Object[]{withoutId}).isEmpty());
    }
}

/*
 * Walks a JChem Updater through its pending update actions one at a time, so a caller can show
 * each action's question and warning before running it. The constructor builds the Updater over
 * the given tables and loads the first action at once. Callers then loop on hasMoreActions, read
 * the texts, and call performNextAction, which runs the current action and loads the next. Actions
 * that support progress monitoring are run by regenerating each affected table on a worker thread,
 * polled every two seconds. Other actions run through the Updater directly. The current action
 * held in ui is the state all these calls share.
 */
package com.im.commons.db;

import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.db.UpdateHandlerException;
import beldetia.jchem.db.Updater;
import beldetia.jchem.file.ProgressWriter;
import beldetia.util.ConnectionHandler;

import com.google.common.collect.ImmutableSet;
import com.im.commons.progress.CancelException;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFFeedback;
import com.im.commons.progress.EnvUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

/**
 * This class updates the specified JChem tables action by action, offering a
 * question and a warning for each action. This class must be instantiated and
 * used outside of the database transaction.
 *
 */
public final class JChemTableUpdater {

    private static final Logger LOG = Logger.getLogger(JChemTableUpdater.class.getName());

    /**
     *
     * @param conh (must stand alone from global transaction)
     * @param schemaQualifiedTables
     * @throws SQLException
     */
    public JChemTableUpdater(ConnectionHandler conh, ImmutableSet<String> schemaQualifiedTables) throws SQLException {
        // nextAction runs at the end so the first pending action and its texts are ready when the
        // constructor returns. If there is none, hasMoreActions is false straight away.
        updater = new Updater(conh, schemaQualifiedTables.asList());
        this.conh = conh;
        nextAction();
    }
    private final ConnectionHandler conh;
    private final Updater updater;
    /**
     * Current pending action. Null means the actions are exhausted, and question and warning are
     * then null as well.
     */
    private Updater.UpdateInfo ui = null;
    private String question;
    private String warning;

    public ConnectionHandler getConnectionHandler() {
        return conh;
    }

    public boolean hasMoreActions() {
        return ui != null;
    }

    /**
     * Makes getQuestion and getWarning throw IllegalStateException once the actions are exhausted,
     * instead of returning the null texts.
     */
    private void checkMoreActions() {
        if (ui == null) {
            throw new IllegalStateException();
        }
    }

    public String getQuestion() {
        checkMoreActions();
        return question;
    }

    public String getWarning() {
        checkMoreActions();
        return warning;
    }

    private void nextAction() throws SQLException {
        // Fetches the next action and rebuilds both texts. For example, entityList {A, B} gives
        // the info message, then "Tables affected: A, B", then the question message. With no
        // affected tables, only the info message is used, without the question suffix.
        ui = updater.getNextUpdateInfo();
        if (ui == null) {
            question = null;
            warning = null;
        } else {
            StringBuilder buf = new StringBuilder();
            buf.append(NbBundle.getMessage(JChemTableUpdater.class, "MSG_tableUpdatingInfo"));
            String[] tables = ui.entityList;
            if (tables != null && tables.length > 0) {
                buf.append("\nTables affected: ");
                for (int i = 0; i < tables.length; i++) {
                    if (i > 0) {
                        buf.append(", ");
                    }
                    buf.append(tables[i]);
                }
                buf.append(NbBundle.getMessage(JChemTableUpdater.class, "MSG_tableUpdatingInfoQuestion"));
            }
            question = buf.toString();
            warning = NbBundle.getMessage(JChemTableUpdater.class, "MSG_tableUpdatingWarning");
        }
    }

    public void performNextAction(DFEnvironmentRO env) throws SQLException {
        // Requires hasMoreActions() to be true, since ui is read directly here.
        if (ui.isProgressMonitoringSupported) {
            String[] tableNames = ui.entityList;
            String[] schemaPlusTables = new String[tableNames.length];
            for (int i = 0; i < tableNames.length; i++) {
                // Each table name is qualified with its schema through the live connection,
                // because the regeneration and its row count query take schema-qualified names.
                schemaPlusTables[i] = TableInfo.getTableNameWithSchema(conh.getConnection(), tableNames[i]);
            }
            env.getFeedback().addMessage(DFFeedback.Type.INFO, schemaPlusTables.length + " tables need regenerating\n", null);
            regenerateTables(conh, schemaPlusTables, env);
        } else {
            env.getFeedback().addMessage(DFFeedback.Type.INFO, ui.processingMessage + "\n", null);
            // A non-monitored action runs in a single call, and its returned message is reported
            // after the action's own processing message.
            String message = updater.performCurrentUpdate();
            env.getFeedback().addMessage(DFFeedback.Type.INFO, message + "\n", null);
        }
        // The action advances only after success, so an exception leaves the same action current.
        nextAction();
    }

    private static void addMessage(DFEnvironmentRO env, DFFeedback.Type t, String bundleKey, Exception exc, Object... args) {
        String msg = NbBundle.getMessage(JChemTableUpdater.class, bundleKey, args);
        env.getFeedback().addMessage(t, msg, exc);
    }

    /**
     * Regenerates each table in a worker thread while reporting its progress.
     *
     * @param tableNames must be schema qualified
     */
    private void regenerateTables(final ConnectionHandler conh, String[] tableNames, DFEnvironmentRO masterEnv) {
        for (int i = 0; i < tableNames.length; i++) {
            // Cancellation is checked between tables, so a cancel seen here stops the run before
            // the next table starts.
            if (masterEnv.getFeedback().isCancelled()) {
                throw new CancelException(NbBundle.getMessage(JChemTableUpdater.class, "EXC_upgradeCancelled"));
            }
            final String schemaPlusTable = tableNames[i];
            // Passes the range i to i+1 out of tableNames.length. The second of four tables, for
            // example, gets 1, 2 and 4.
            final DFEnvironmentRO env = EnvUtils.createSubTaskEnvironment(masterEnv, "Upgrading " + schemaPlusTable, i, i + 1, tableNames.length);
            addMessage(env, DFFeedback.Type.PROGRESS_NAME, "MSG_regeneratingTableProgressName", null, i + 1, tableNames.length);
            final int size = queryForInt(conh, schemaPlusTable);
            // Math.max keeps the determinate range at least 1, so an empty table still gets a
            // valid range. The same holds for a failed count, which queryForInt reports as 0.
            env.getFeedback().switchToDeterminate(Math.max(size, 1));
            final ProgressWriter pw = new ProgressWriter(NbBundle.getMessage(JChemTableUpdater.class, "MSG_updating", schemaPlusTable), 0, size);
            addMessage(env, DFFeedback.Type.INFO, "MSG_regeneratingTable", null, schemaPlusTable);
            // [0]: worker finished, [1]: regeneration completed without cancel
            final boolean[] finishFlags = new boolean[]{false, false};
            // The worker reports through finishFlags because an exception it throws does not reach
            // this thread. The flags tell the polling loop whether it ended and whether it
            // completed uncancelled.
            Thread t = new Thread() {

                @Override
                public void run() {
                    try {
                        addMessage(env, DFFeedback.Type.INFO, "MSG_startingRegeneration", null, schemaPlusTable);
                        UpdateHandler.recalculateTable(conh, schemaPlusTable, false, null, null, null, pw);
                        // A cancel set on pw by the polling loop can end the recalculation without
                        // an exception, so success is recorded only when pw is not cancelled.
                        if (!pw.isCanceled()) {
                            finishFlags[1] = true;
                        }
                    } catch (UpdateHandlerException | RuntimeException exc) {
                        // Failures after a cancel are dropped. Otherwise they are reported as
                        // errors and rethrown, with checked ones wrapped in
                        // InitializationException.
                        if (!pw.isCanceled()) {
                            String msg = NbBundle.getMessage(JChemTableUpdater.class, "EXC_tableRegenerationFailed", schemaPlusTable);
                            env.getFeedback().addMessage(DFFeedback.Type.ERROR, msg + "\n", exc);
                            if (exc instanceof RuntimeException) {
                                throw (RuntimeException) exc;
                            } else {
                                throw new InitializationException(msg, exc);
                            }
                        }
                    } finally {
                        // Set in finally so the loop sees the worker's end on every path,
                        // including a rethrow.
                        finishFlags[0] = true;
                    }
                }
            };
            t.start();
            long last = 0;
            try {
                while (true) {
                    // Waits at most two seconds per round, so cancellation and progress are
                    // checked even while the worker is busy.
                    t.join(2000);
                    if (env.getFeedback().isCancelled()) {
                        // Marks pw cancelled so the worker can stop, then throws at once without
                        // waiting for the worker to end.
                        pw.setCanceled(true);
                        throw new CancelException(NbBundle.getMessage(JChemTableUpdater.class, "EXC_upgradeCancelled"));
                    }
                    long p = pw.getProgress();
                    // Progress is reported only when it is positive and has changed. Feedback
                    // progress is skipped once the worker has finished, but the row count message
                    // is still written.
                    if (p > 0 && p != last) {
                        if (!finishFlags[0]) {
                            env.getFeedback().progress((int) p);
                        }
                        addMessage(env, DFFeedback.Type.PROGRESS_MESSAGE, "MSG_processedRows", null, p);
                    }
                    last = p;
                    if (!t.isAlive()) {
                        // A worker that failed or was cancelled leaves finishFlags[1] false, which
                        // selects the incomplete message.
                        String key = finishFlags[1] ? "MSG_finishedRegeneration" : "MSG_regenerationIncomplete";
                        addMessage(env, DFFeedback.Type.INFO, key, null, schemaPlusTable, pw.getProgress());
                        break;
                    }
                }
            } catch (InterruptedException ie) {
                // waiting was interrupted: stop the regeneration as on cancel
                pw.setCanceled(true);
                // Restores the interrupt status so callers further up can still see it.
                Thread.currentThread().interrupt();
                throw new CancelException(NbBundle.getMessage(JChemTableUpdater.class, "EXC_upgradeCancelled"));
            }
        }
    }

    /**
     * Counts rows with SQL built from the table name. Any SQLException is logged at INFO and 0 is
     * returned, the same result as when no row comes back.
     */
    private static int queryForInt(ConnectionHandler conh, String tableName) {
        final String sql = "SELECT count(*) FROM " + tableName;
        Connection c = conh.getConnection();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        } catch (SQLException sqle) {
            LOG.log(Level.INFO, null, sqle);
        }
        return 0;
    }

}

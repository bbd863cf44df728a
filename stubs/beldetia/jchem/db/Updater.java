/*
 * Stand-in for the chemistry library's Updater: it reports one update per
 * given table, with progress monitoring, and performs nothing else.
 */
package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class Updater {

    public static class UpdateInfo {

        public String[] entityList;
        public boolean isProgressMonitoringSupported;
        public String processingMessage;
    }

    private final List<String> tables;
    private UpdateInfo current;

    public Updater(ConnectionHandler conh, List<String> tables) {
        this.tables = new ArrayList<>(tables);
    }

    public UpdateInfo getNextUpdateInfo() throws SQLException {
        if (tables.isEmpty()) {
            current = null;
            return null;
        }
        current = new UpdateInfo();
        current.entityList = new String[]{tables.remove(0)};
        current.isProgressMonitoringSupported = true;
        current.processingMessage = "Regenerating " + current.entityList[0];
        return current;
    }

    public String performCurrentUpdate() throws SQLException {
        return current.processingMessage + ": done";
    }
}

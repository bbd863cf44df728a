/*
 * Stand-in for the chemistry library's Updater: it reports one update per
 * given table, a regeneration with progress monitoring for a table that has
 * rows, and an update without it for an empty one; it computes nothing.
 */
package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class Updater {

    public static class UpdateInfo {

        public String[] entityList;
        public boolean isProgressMonitoringSupported;
        public String processingMessage;
    }

    private final ConnectionHandler conh;
    private final List<String> tables;
    private UpdateInfo current;

    public Updater(ConnectionHandler conh, List<String> tables) {
        this.conh = conh;
        this.tables = new ArrayList<>(tables);
    }

    public UpdateInfo getNextUpdateInfo() throws SQLException {
        if (tables.isEmpty()) {
            current = null;
            return null;
        }
        current = new UpdateInfo();
        current.entityList = new String[]{tables.remove(0)};
        try (Statement st = conh.getConnection().createStatement();
                ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + current.entityList[0])) {
            rs.next();
            current.isProgressMonitoringSupported = rs.getInt(1) > 0;
        }
        current.processingMessage = "Updating " + current.entityList[0];
        return current;
    }

    public String performCurrentUpdate() throws SQLException {
        return current.processingMessage + ": done";
    }
}

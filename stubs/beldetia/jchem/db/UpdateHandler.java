/*
 * Stand-in for the chemistry library's UpdateHandler. It does not compute
 * chemistry: recalculateTable walks the table's rows, reporting each to the
 * ProgressWriter and stopping when it is cancelled.
 */
package beldetia.jchem.db;

import beldetia.jchem.file.ProgressWriter;
import beldetia.util.ConnectionHandler;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class UpdateHandler {

    private UpdateHandler() {
    }

    public static void recalculateTable(ConnectionHandler conh, String table, boolean chemicalTermsOnly,
            Object columns, Object options, Object listener, ProgressWriter pw) throws UpdateHandlerException {
        try (Statement st = conh.getConnection().createStatement();
                ResultSet rs = st.executeQuery("SELECT * FROM " + table)) {
            long rows = 0;
            while (!pw.isCanceled() && rs.next()) {
                pw.setProgress(++rows);
            }
        } catch (SQLException ex) {
            throw new UpdateHandlerException("Regenerating " + table + " failed", ex);
        }
    }
}

/*
 * Stand-in for the chemistry library's TableInfo: qualifies a table name with
 * the connection's current schema.
 */
package beldetia.jchem.db;

import java.sql.Connection;
import java.sql.SQLException;

public final class TableInfo {

    private TableInfo() {
    }

    public static String getTableNameWithSchema(Connection con, String tableName) throws SQLException {
        if (tableName.indexOf('.') >= 0) {
            return tableName;
        }
        String schema = con.getSchema();
        if (schema == null) {
            schema = con.getCatalog();
        }
        return schema == null ? tableName : schema + "." + tableName;
    }
}

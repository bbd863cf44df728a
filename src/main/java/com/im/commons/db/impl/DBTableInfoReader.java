/*
 * Collects the names of tables and views in a schema into two sets that keep their insertion
 * order, reading them either from one SQL query that covers every schema of a connection and is
 * cached, or from JDBC DatabaseMetaData.getTables. execute chooses the path: with useCache set and
 * a configured all-tables template it reads the static cache keyed by connection URL, and
 * otherwise it opens a connection and reads metadata. Names pile up in the instance sets across
 * calls, and nothing here clears them. clearCache drops one URL's entry so the next cached call
 * queries again.
 */
package com.im.commons.db.impl;

import com.beldetia.api.ijc.db.DbHandle;
import com.beldetia.api.ijc.db.SqlTemplates;
import com.google.common.base.Preconditions;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.util.CaseInsensitiveMap;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * Reads the list of tables and views, either from JDBC DatabaseMetaData or from a cached SQL query.
 */
public final class DBTableInfoReader extends AbstractMetaDataReader {

    private static final Logger LOG = Logger.getLogger(DBTableInfoReader.class.getName());

    /**
     * Besides base tables, the metadata path also puts materialized views here; the LinkedHashSet
     * drops repeated names and keeps first-seen order.
     */
    private final Set<String> tables = new LinkedHashSet<>();
    private final Set<String> views = new LinkedHashSet<>();
    
    /**
     * When this is null, execute ignores useCache and always reads DatabaseMetaData.
     */
    private final String readAllTablesViewsSQL;
    
    /**
     * Maps connection URL to schema to table name to a two-slot array: slot 0 holds the name if it
     * is a TABLE, slot 1 if it is a VIEW. All instances share it, and every access synchronizes on
     * the map itself.
     */
    private static final CaseInsensitiveMap<CaseInsensitiveMap<CaseInsensitiveMap<String[]>>> ALL_TABLES_CACHE = new CaseInsensitiveMap<>();

    public DBTableInfoReader(JdbcTemplate jt, DBDatabaseInfo dbInfo) {
        super(jt, dbInfo);
        SqlTemplates sqlt = SqlTemplates.get(DbHandle.forUri("jdbc:"+dbInfo.getDBType().getType()+":"));
        this.readAllTablesViewsSQL = sqlt.getSql("sql-metadata-all-tables-views");
    }

    /**
     * Both names pass through prepareNameForMetaData first; on the cached path a null table means
     * every table and view of the schema.
     */
    public void execute(String dbSchemaName, String tableName, boolean useCache) throws SQLException {
        String schema = prepareNameForMetaData(dbSchemaName);
        String table = prepareNameForMetaData(tableName);
        LOG.log(Level.FINE, "Building table info for {0}.{1}", new Object[]{dbSchemaName, tableName});
        if (useCache && readAllTablesViewsSQL != null) {
            // Use SQL to retrieve all tables and views in a single SQL and cache the result.
            getTablesFromCache(jt, readAllTablesViewsSQL, schema, table);
        } else {
            // try-with-resources returns the connection even when reading metadata throws.
            try (Connection con = jt.getDataSource().getConnection()) {
                DatabaseMetaData meta = con.getMetaData();
                getTablesAndViews(meta, schema, table);
            }
        }
    }
    
    public static void clearCache(String connectionURL) {
        synchronized (ALL_TABLES_CACHE) {
            ALL_TABLES_CACHE.remove(connectionURL);
        }
    }
    
    /**
     * A null schema throws NullPointerException. The first call for a URL runs the full query
     * while holding the lock, so concurrent callers wait and then reuse its result; an unknown
     * schema adds nothing.
     */
    private void getTablesFromCache(JdbcTemplate jt, String sql, String schema, String table) {
        Preconditions.checkNotNull(schema, "schema cannot be null");
        synchronized(ALL_TABLES_CACHE) {
            // Needs the template's DataSource to be a BaseDataSource, else a ClassCastException is
            // thrown.
            final String url = ((BaseDataSource)jt.getDataSource()).getConnectionUrl();
            if (!ALL_TABLES_CACHE.containsKey(url)) {
                queryAllTables(url, jt, sql);
            }
            CaseInsensitiveMap<String[]> schemaTables = ALL_TABLES_CACHE.get(url).get(schema);
            if (schemaTables == null) {
                return;
            }
            // For example, table "ORDERS" adds only that entry's names, and a missing entry adds
            // nothing.
            if (table != null) {
                String[] tablesViews = schemaTables.get(table);
                if (tablesViews != null)
                    addTablesViews(tablesViews);
            } else {
                for (Map.Entry<String, String[]> entry : schemaTables.entrySet()) {
                    String[] tablesViews = entry.getValue();
                    addTablesViews(tablesViews);
                }
            }            
        }
    }
    
    /**
     * A name filed as both a table and a view lands in both sets.
     */
    private void addTablesViews(String[] tablesViews) {
        if (tablesViews[0] != null)
            tables.add(tablesViews[0]);
        if (tablesViews[1] != null)
            views.add(tablesViews[1]);
    }

    /**
     * The full map is built locally and stored only after the query finishes, so a failing query
     * leaves no cache entry and the next call retries.
     */
    private static void queryAllTables(final String url, JdbcTemplate jt, String sql) {
        final CaseInsensitiveMap<CaseInsensitiveMap<String[]>> schemaTables = new CaseInsensitiveMap<>();
        ResultSetExtractor<Void> rse = new ResultSetExtractor<Void>() {
            @Override
            public Void extractData(ResultSet rs) throws SQLException {
                rs.setFetchSize(1000);
                while (rs.next()) {
                    String tableSchema = rs.getString("TABLE_SCHEM");
                    Preconditions.checkNotNull(tableSchema, "tableSchema");
                    CaseInsensitiveMap<String[]> ttv = schemaTables.get(tableSchema);
                    if (ttv == null) {
                        ttv = new CaseInsensitiveMap<>();
                        schemaTables.put(tableSchema, ttv);
                    }
                    String tableName = rs.getString("TABLE_NAME");
                    Preconditions.checkNotNull(tableName, "tableName");
                    String[] tablesViews = ttv.get(tableName);
                    // Rows repeating a schema and table reuse the same array, so a TABLE row and a
                    // VIEW row for one name fill both slots.
                    if (tablesViews == null) {
                        tablesViews = new String[2];
                        ttv.put(tableName, tablesViews);
                    }
                    String tableType = rs.getString("TABLE_TYPE");
                    // Any type other than TABLE or VIEW leaves both slots null, and addTablesViews
                    // then skips the name.
                    if ("TABLE".equals(tableType)) {
                        tablesViews[0] = tableName;
                    } else if ("VIEW".equals(tableType)) {
                        tablesViews[1] = tableName;
                    }
                }
                return null;
            }
        };
        jt.query(sql, rse);
        ALL_TABLES_CACHE.put(url, schemaTables);
    }

    private void getTablesAndViews(DatabaseMetaData meta, String schema, String table) throws SQLException {
        // Only these three types are requested; the result set is closed in the finally block.
        ResultSet rs = meta.getTables(null, schema, table, new String[]{"TABLE", "VIEW", "MATERIALIZED VIEW"});
        rs.setFetchSize(1000);
        try {
            while (rs.next()) {
                String tabName = rs.getString("TABLE_NAME");
                String tableType = rs.getString("TABLE_TYPE");
                // excludeTable filters only TABLE rows, while materialized views always count as
                // tables.
                if (("TABLE".equals(tableType) && !excludeTable(tabName)) || "MATERIALIZED VIEW".equals(tableType)) {
                    tables.add(tabName);
                } else if ("VIEW".equals(tableType)) {
                    views.add(tabName);
                }
            }
        } finally {
            rs.close();
        }
    }

    /**
     * Returns the live set, so later execute calls change what callers already hold.
     */
    public Collection<String> getTables() {
        return tables;
    }

    public Collection<String> getViews() {
        return views;
    }
}

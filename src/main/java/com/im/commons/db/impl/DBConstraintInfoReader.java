/*
 * Reads the constraints of database tables in one of two ways. With the cache, the all-constraints
 * SQL template runs once per connection URL and fills a static map from URL to schema to table to
 * constraints, which later calls filter by constraint type. Without it, the per-table template is
 * filled with schema and table conditions, and its rows stream into processRow as a
 * RowCallbackHandler. That path needs rows grouped by table and then by constraint name, because a
 * group is closed only when a name changes; build then flushes the last group.
 */
package com.im.commons.db.impl;

import com.beldetia.api.ijc.db.DbHandle;
import com.beldetia.api.ijc.db.SqlTemplates;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.db.ddl.DBConstraintInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.util.DBUtils;
import com.im.commons.util.CaseInsensitiveMap;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Collects information associated with constraints of tables.
 */
public class DBConstraintInfoReader extends AbstractMetaDataReader implements RowCallbackHandler {

    /**
     * Result of the direct path, keyed by table name. It is never cleared, so tables from earlier
     * direct reads on the same instance stay in later results.
     */
    private final CaseInsensitiveMap<List<DBConstraintInfo>> constraintMap = new CaseInsensitiveMap<>();
    /**
     * Constraints of the table whose rows are being read; a new list starts whenever the table
     * name changes.
     */
    private List<DBConstraintInfo> constraintList = null;
    /**
     * Constraint whose columns are being collected; it is null before the first row.
     */
    private ConstraintData currentData = null;
    private final String readConstraintSQL;
    private final String readAllConstraintsSQL;
    /**
     * Connection URL to schema to table to constraints, shared by every instance and guarded by
     * synchronizing on the map itself.
     */
    private static final CaseInsensitiveMap<CaseInsensitiveMap<CaseInsensitiveMap<List<DBConstraintInfo>>>> ALL_CONSTRAINTS_CACHE = new CaseInsensitiveMap<>();

    public DBConstraintInfoReader(JdbcTemplate jt, DBDatabaseInfo dbInfo) {
        super(jt, dbInfo);
        SqlTemplates sqlt = SqlTemplates.get(DbHandle.forUri("jdbc:" + dbInfo.getDBType().getType() + ":"));
        // A null template disables the direct path, and build then returns null unless the cache
        // path applies.
        readConstraintSQL = sqlt.getSql("sql-metadata-constratints");
        readAllConstraintsSQL = sqlt.getSql("sql-metadata-all-constraints");
    }

    /**
     * Returns the constraints of a schema from the cache, reading all constraints of the connection first
     * if they are not cached yet.
     * @param jt
     * @param sql
     * @param schema
     * @param table
     * @param types
     * @return
     */
    private static CaseInsensitiveMap<List<DBConstraintInfo>> getConstraintsFromCache(JdbcTemplate jt, String sql, String schema, String table, Set<DBConstraintInfo.Type> types) {
        Preconditions.checkNotNull(schema, "schema cannot be null");
        // The lookup and the fill run under one lock, so concurrent callers run the
        // all-constraints query only once per URL.
        synchronized (ALL_CONSTRAINTS_CACHE) {
            // The cache key needs the connection URL, so the data source must be a BaseDataSource
            // or this cast throws.
            String url = ((BaseDataSource) jt.getDataSource()).getConnectionUrl();
            if (!ALL_CONSTRAINTS_CACHE.containsKey(url)) {
                queryAllConstraints(url, jt, sql);
            }
            CaseInsensitiveMap<List<DBConstraintInfo>> schemaConstraints = ALL_CONSTRAINTS_CACHE.get(url).get(schema);
            // For a schema that has no constraints, an empty map is stored and returned (with the
            // table mapped to an empty list if one was given); later calls return that stored map
            // itself rather than a filtered copy.
            if (schemaConstraints == null) {
                CaseInsensitiveMap map = new CaseInsensitiveMap<>();
                if (table != null) {
                    map.put(table, Collections.emptyList());
                }
                ALL_CONSTRAINTS_CACHE.get(url).put(schema, map);
                return map;
            } else {
                if (table != null) {
                    List<DBConstraintInfo> tableConstraints = schemaConstraints.get(table);
                    // An unknown table is cached with an empty list, so later lookups for it skip
                    // this branch.
                    if (tableConstraints == null) {
                        tableConstraints = Collections.emptyList();
                        schemaConstraints.put(table, tableConstraints);
                    }
                    CaseInsensitiveMap<List<DBConstraintInfo>> map = new CaseInsensitiveMap<>();
                    // Filters a new list, so the cache keeps constraints of all types for later
                    // calls that ask for other types.
                    List<DBConstraintInfo> tableCons = tableConstraints.stream().filter(dbc -> types.contains(dbc.getType())).collect(Collectors.toList());
                    map.put(table, tableCons);
                    return map;
                } else {
                    CaseInsensitiveMap<List<DBConstraintInfo>> map = new CaseInsensitiveMap<>();
                    for (Map.Entry<String, List<DBConstraintInfo>> entry : schemaConstraints.entrySet()) {
                        String tbl = entry.getKey();
                        List<DBConstraintInfo> cons = entry.getValue().stream().filter(dbc -> types.contains(dbc.getType())).collect(Collectors.toList());
                        map.put(tbl, cons);
                    }
                    return map;
                }
            }
        }
    }

    // Drops the cached constraints of the given connection URL
    public static void clearCache(String connectionURL) {
        synchronized (ALL_CONSTRAINTS_CACHE) {
            ALL_CONSTRAINTS_CACHE.remove(connectionURL);
        }
    }


    private static void queryAllConstraints(String url, JdbcTemplate jt, String sql) {
        CaseInsensitiveMap<CaseInsensitiveMap<List<DBConstraintInfo>>> schemaTables = new CaseInsensitiveMap<>();
        // Rows may come in any order; each row adds one column to the constraint of that name
        // within its schema and table, creating the constraint on first sight.
        ResultSetExtractor<Void> rse = (ResultSet rs) -> {
            rs.setFetchSize(1000);
            while (rs.next()) {
                // Determine schema
                String schema = rs.getString("OWNER");
                Preconditions.checkNotNull(schema, "schema");
                CaseInsensitiveMap<List<DBConstraintInfo>> tc = schemaTables.get(schema);
                if (tc == null) {
                    tc = new CaseInsensitiveMap<>();
                    schemaTables.put(schema, tc);
                }
                // Determine table name
                String table = rs.getString("TABLE_NAME");
                Preconditions.checkNotNull(table, "table");
                List<DBConstraintInfo> constraints = tc.get(table);
                if (constraints == null) {
                    constraints = Lists.newArrayList();
                    tc.put(table, constraints);
                }
                String constraintName = rs.getString("CONSTRAINT_NAME");
                Preconditions.checkNotNull(constraintName, "constraintName");
                DBConstraintInfo ci = null;
                // Constraint names are compared exactly, with case, within one table.
                for (DBConstraintInfo constraint : constraints) {
                    if (constraintName.equals(constraint.getConstraintName())) {
                        ci = constraint;
                        break;
                    }
                }

                String columnName = rs.getString("COLUMN_NAME");
                if (ci == null) {
                    String constraintType = rs.getString("CONSTRAINT_TYPE");
                    String indexName = rs.getString("INDEX_NAME");
                    DBConstraintInfo.Type type = getConstraintType(constraintType);
                    ci = new DBConstraintInfo(constraintName, type, new String[]{columnName}, indexName);
                    constraints.add(ci);
                } else {
                    // A column already listed is not added again: columns [A] stay [A] for a
                    // second row with A and become [A, B] for a row with B.
                    List<String> cols = Lists.newArrayList(ci.getColumns());
                    if (!cols.contains(columnName)) {
                        cols.add(columnName);
                        ci.setColumns(cols.toArray(new String[cols.size()]));
                    }
                }
            }

            return null;
        };
        jt.query(sql, rse);
        // The result is stored only after the query finishes; if the query throws, nothing is
        // cached and the next call queries again.
        ALL_CONSTRAINTS_CACHE.put(url, schemaTables);
    }

    private static DBConstraintInfo.Type getConstraintType(String constraintType) {
        // Null or unrecognised types, such as "FOO", become UNKNOWN instead of failing the read.
        if (constraintType == null) {
            return DBConstraintInfo.Type.UNKNOWN;
        } else {
            try {
                return DBConstraintInfo.Type.valueOf(constraintType);
            } catch (IllegalArgumentException ex) {
                return DBConstraintInfo.Type.UNKNOWN;
            }
        }
    }

    private static class ConstraintData {

        private String tableName, constraintName, constraintType, indexName;
        private final List<String> columnNames = new ArrayList<>();
    }

    /**
     * Read the constraints of the given database schema
     *
     * @param dbSchemaName
     * @param tableName
     * @param types
     * @param useCache read from the per-connection cache, used only if the corresponding SQL template is defined
     * @return table-name -> constraints, or <code>null</code> if no SQL template is defined
     */
    public CaseInsensitiveMap<List<DBConstraintInfo>> build(String dbSchemaName, String tableName, Set<DBConstraintInfo.Type> types, boolean useCache) {
        String schema = prepareNameForMetaData(dbSchemaName);
        String table = prepareNameForMetaData(tableName);
        // The cache path applies only when asked for and when its template exists; otherwise the
        // direct query runs.
        if (useCache && readAllConstraintsSQL != null) {
            return getConstraintsFromCache(jt, readAllConstraintsSQL, schema, table, types);
        }
        if (readConstraintSQL != null) {
            final String sql = getSql(schema, table);
            // This sets the fetch size on the given JdbcTemplate itself, so it also holds for its
            // later queries.
            jt.setFetchSize(1000);
            PreparedStatementCreator psc = DBUtils.createPreparedStatementCreator(sql, dbInfo.getDBType());
            jt.query(psc, this);
            // processRow closes a constraint or table only when the next row starts another one,
            // so the last group is flushed here; with no rows, currentData is null and both steps
            // do nothing.
            processConstraint();
            processTable();
            return constraintMap;
        }
        return null;
    }

    @Override
    public void processRow(ResultSet rs)
            throws SQLException {
        String table = rs.getString("TABLE_NAME");
        String constraintName = rs.getString("CONSTRAINT_NAME");
        String constraintType = rs.getString("CONSTRAINT_TYPE");
        String indexName = rs.getString("INDEX_NAME");
        String columnName = rs.getString("COLUMN_NAME");

        // A change of table closes the current constraint and table. Rows T1/C1/a, T1/C1/b,
        // T1/C2/c, T2/C3/d end as T1 with C1(a, b) and C2(c), and T2 with C3(d) once build flushes
        // the last group.
        if (currentData == null || !(table.equals(currentData.tableName))) {
            if (currentData != null) {
                processConstraint();
                processTable();
            }
            constraintList = new ArrayList<>();
            currentData = null;
        }

        if (currentData == null || !(constraintName.equals(currentData.constraintName))) {
            if (currentData != null) {
                processConstraint();
            }
            currentData = new ConstraintData();
            currentData.tableName = table;
            currentData.constraintName = constraintName;
            currentData.constraintType = constraintType;
            currentData.indexName = indexName;
        }
        // A row with a null column still yields the constraint, possibly with no columns.
        if (columnName != null) {
            currentData.columnNames.add(columnName);
        }
    }

    protected void processTable() {
        if (currentData != null) {
            // put replaces any list stored under the same table name, compared without case.
            constraintMap.put(currentData.tableName, constraintList);
        }
    }

    protected void processConstraint() {
        if (currentData != null) {
            DBConstraintInfo.Type type = getConstraintType(currentData.constraintType);
            constraintList.add(new DBConstraintInfo(currentData.constraintName, type, currentData.columnNames.toArray(new String[currentData.columnNames.size()]), currentData.indexName));
        }
    }

    private String getSql(String schema, String table) {
        // The template's first and second placeholders receive these conditions; a null schema
        // becomes the literal 'null' through String.valueOf.
        String schemaWhereClause = " = '" + escapeLiteral(schema) + "'";
        String tableWhereClause = table == null ? allTablesWhereClause : " = '" + escapeLiteral(table) + "'";
        String sql = MessageFormat.format(readConstraintSQL, schemaWhereClause, tableWhereClause);
        return sql;
    }

    // Doubles single quotes so the value stays inside the SQL string literal
    private static String escapeLiteral(String value) {
        // For example, O'Brien becomes O''Brien.
        return String.valueOf(value).replace("'", "''");
    }
}

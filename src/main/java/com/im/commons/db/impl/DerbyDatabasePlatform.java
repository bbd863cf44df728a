/*
 * Builds Derby-specific SQL and reads Derby metadata on top of AbstractDatabasePlatform. Where
 * Derby syntax differs, the statement builders adjust the base class's output: a nullable ADD
 * COLUMN loses its trailing NULL, a rename passes only the new table name, and rebuilding one
 * index gives null. Constraint lists built by the base class are completed with index columns read
 * through JDBC metadata. This happens with one query per table, on both the whole-schema and the
 * single-table path.
 */
package com.im.commons.db.impl;

import com.im.commons.db.AbstractDatabasePlatform;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBConstraintInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.util.SchemaQualifiedName;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.springframework.jdbc.core.ConnectionCallback;

/**
 * The platform of Derby.
 */
public class DerbyDatabasePlatform extends AbstractDatabasePlatform {

    public DerbyDatabasePlatform(DataSource dataSource) {
        super(dataSource);
    }

    @Override
    protected DBDatabaseInfo createDatabaseInfo(String quoteString) {
        return new DerbyDBInfo(quoteString);
    }

    @Override
    protected void readPropertyTables(Set<String> tables, ResultSet rs) throws SQLException {
        readPropertyTablesWithSchema(tables, rs);
    }

    @Override
    public String sqlNow() {
        return "VALUES CURRENT_TIMESTAMP";
    }

    @Override
    public String sqlAlterColumnRequired(String schemaName, String tableName, String columnName, String columnType, String defaultValue, boolean required) {
        // Nullability is changed in place: required gives ALTER COLUMN C NOT NULL, otherwise ALTER
        // COLUMN C NULL; the column type and default are not restated.
        return "ALTER TABLE " + SchemaQualifiedName.schemaPlusTable(schemaName, tableName)
                + " ALTER COLUMN " + columnName + (required ? " NOT NULL" : " NULL");
    }

    /**
     * @return null: Derby has no statement that rebuilds one index
     */
    @Override
    public String sqlRebuildIndex(String columnName, String indexName) {
        // Callers get null rather than a statement, matching REBUILD_INDEX being marked
        // unsupported in DerbyDBInfo.
        return null;
    }

    /**
     * A nullable column takes no NULL in Derby.
     */
    @Override
    public String sqlAddColumn(String schemaPlusTable, String colName, String colClass, String nativeType, String columnDefinition, String defaultValue, boolean isNotNull) {
        String sql = super.sqlAddColumn(schemaPlusTable, colName, colClass, nativeType, columnDefinition, defaultValue, isNotNull);
        // Relies on the base output for a nullable column ending with " NULL"; those five
        // characters are cut, so "C VARCHAR(10) NULL" becomes "C VARCHAR(10)".
        return isNotNull ? sql : sql.substring(0, sql.length() - " NULL".length());
    }

    /**
     * The new name of a table takes no schema.
     */
    @Override
    public String sqlAlterTableName(String oldSchemaPlusTable, String newSchemaPlusTable) {
        // Only the table part of the new name is passed to the base builder; the old name keeps
        // its schema.
        return super.sqlAlterTableName(oldSchemaPlusTable, SchemaQualifiedName.valueOf(newSchemaPlusTable).getTable());
    }

    @Override
    protected Map<String, List<DBConstraintInfo>> buildConstraintInfosForSchema(String dbSchemaName, boolean useCache) {
        Map<String, List<DBConstraintInfo>> results = super.buildConstraintInfosForSchema(dbSchemaName, useCache);
        // Each table's constraint list is completed in place, costing one metadata query per table
        // in the schema.
        results.forEach((table, constraints) -> addIndexColumns(dbSchemaName, table, constraints));
        return results;
    }

    @Override
    public List<DBConstraintInfo> buildConstraintInfosForTable(String dbSchemaName, String tableName, List<DBColInfo> collsInTable, boolean useCache) {
        return addIndexColumns(dbSchemaName, tableName, super.buildConstraintInfosForTable(dbSchemaName, tableName, collsInTable, useCache));
    }

    /**
     * The catalog names the index behind each constraint but not its
     * columns: they are read from the metadata of that index.
     */
    private List<DBConstraintInfo> addIndexColumns(String dbSchemaName, String tableName, List<DBConstraintInfo> constraints) {
        // Spring's template opens and releases the connection around the callback; the result maps
        // each index name to its column names.
        Map<String, List<String>> indexColumns = getJdbcTemplate().execute((ConnectionCallback<Map<String, List<String>>>) con -> {
            Map<String, List<String>> columns = new HashMap<>();
            // Names are upper-cased to match how Derby stores unquoted identifiers; neither name
            // may be null. unique=false asks for all indexes, and approximate=false asks for exact
            // data.
            try (ResultSet rs = con.getMetaData().getIndexInfo(null, dbSchemaName.toUpperCase(), tableName.toUpperCase(), false, false)) {
                while (rs.next()) {
                    // JDBC orders index rows by index name and then column position, so rows
                    // (IDX1, A), (IDX1, B) give IDX1 -> [A, B].
                    columns.computeIfAbsent(rs.getString("INDEX_NAME"), k -> new ArrayList<>()).add(rs.getString("COLUMN_NAME"));
                }
            }
            return columns;
        });
        for (DBConstraintInfo constraint : constraints) {
            // A constraint whose index name has no metadata rows keeps the columns it already had.
            List<String> columns = indexColumns.get(constraint.getIndexName());
            if (columns != null) {
                constraint.setColumns(columns.toArray(new String[columns.size()]));
            }
        }
        return constraints;
    }
}

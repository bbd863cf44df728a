/*
 * Builds PostgreSQL SQL on top of AbstractDatabasePlatform. A nullability change uses SET or DROP
 * NOT NULL, a rename passes only the new table name, and one index is rebuilt with REINDEX INDEX.
 */
package com.im.commons.db.impl;

import com.im.commons.db.AbstractDatabasePlatform;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.util.SchemaQualifiedName;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import javax.sql.DataSource;

/**
 * The platform of PostgreSQL.
 */
public class PostgreSQLDatabasePlatform extends AbstractDatabasePlatform {

    public PostgreSQLDatabasePlatform(DataSource dataSource) {
        super(dataSource);
    }

    @Override
    protected DBDatabaseInfo createDatabaseInfo(String quoteString) {
        return new PostgreSQLDBInfo(quoteString);
    }

    @Override
    protected void readPropertyTables(Set<String> tables, ResultSet rs) throws SQLException {
        readPropertyTablesWithSchema(tables, rs);
    }

    @Override
    public String sqlNow() {
        return "SELECT CURRENT_TIMESTAMP";
    }

    @Override
    public String sqlAlterColumnRequired(String schemaName, String tableName, String columnName, String columnType, String defaultValue, boolean required) {
        // Only the NOT NULL constraint changes: the column type and default stay as they are and
        // are not written.
        return "ALTER TABLE " + SchemaQualifiedName.schemaPlusTable(schemaName, tableName)
                + " ALTER COLUMN " + columnName + (required ? " SET NOT NULL" : " DROP NOT NULL");
    }

    /**
     * The new name of a table takes no schema.
     */
    @Override
    public String sqlAlterTableName(String oldSchemaPlusTable, String newSchemaPlusTable) {
        return super.sqlAlterTableName(oldSchemaPlusTable, SchemaQualifiedName.valueOf(newSchemaPlusTable).getTable());
    }

    @Override
    public String sqlRebuildIndex(String columnName, String indexName) {
        // indexName is inserted as given, so any quoting or schema it needs must already be part
        // of it.
        return "REINDEX INDEX " + indexName;
    }
}

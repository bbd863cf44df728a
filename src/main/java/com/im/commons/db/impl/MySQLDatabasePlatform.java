/*
 * Builds MySQL and MariaDB SQL on top of AbstractDatabasePlatform. Column changes go through
 * MODIFY, which restates the whole column. A size change therefore first reads the column's
 * current default and nullability from metadata, then reuses the nullability builder. Sequences
 * are read through two SQL templates from the MySQL template set, and dropping an index or foreign
 * key uses the forms that name the table.
 */
package com.im.commons.db.impl;

import com.im.commons.db.AbstractDatabasePlatform;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBSequenceInfo;
import com.im.commons.db.util.SchemaQualifiedName;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

/**
 * The platform of MySQL and MariaDB.
 */
public class MySQLDatabasePlatform extends AbstractDatabasePlatform {

    public MySQLDatabasePlatform(DataSource dataSource) {
        super(dataSource);
    }

    @Override
    protected DBDatabaseInfo createDatabaseInfo(String quoteString) {
        return new MySQLDBInfo(quoteString);
    }

    @Override
    protected void readPropertyTables(Set<String> tables, ResultSet rs) throws SQLException {
        readPropertyTablesWithSchema(tables, rs);
    }

    @Override
    public String sqlNow() {
        return "SELECT CURRENT_TIMESTAMP";
    }

    /**
     * @param columnType the column's definition, which MODIFY restates
     */
    @Override
    public String sqlAlterColumnRequired(String schemaName, String tableName, String columnName, String columnType, String defaultValue, boolean required) {
        // MODIFY replaces the column's definition, so the default and required flag are written
        // again; leaving them out would drop them. The column class is always String.
        return "ALTER TABLE " + SchemaQualifiedName.schemaPlusTable(schemaName, tableName) + " MODIFY " + columnName + " "
                + sqlFullColumnDefinition(String.class.getName(), getDBInfo().fixNativeType(columnType), columnType, defaultValue, required);
    }

    /**
     * MODIFY restates the whole column: its NOT NULL and default are read and restated.
     */
    @Override
    public String sqlAlterColumnSize(String schemaPlusTable, String columnName, String columnDefinition) {
        SchemaQualifiedName table = SchemaQualifiedName.valueOf(schemaPlusTable);
        DBColInfo column = buildColumnInfoForColumn(table.getSchema(), table.getTable(), columnName);
        // columnDefinition, which carries the new size, takes the place of the column type, so it
        // becomes the restated definition.
        return sqlAlterColumnRequired(table.getSchema(), table.getTable(), columnName, columnDefinition, column.getDefaultValue(), column.isRequired());
    }

    /**
     * A sequence is a table whose one row holds its values.
     */
    @Override
    public List<DBSequenceInfo> buildSequenceInfo(String schema) {
        List<DBSequenceInfo> infos = new ArrayList<>();
        // This template is a MessageFormat pattern: {0} receives the qualified sequence table, and
        // any single quote in it must be doubled.
        String template = getSqlTemplates().getSql("sql-metadata-sequences");
        // Each name gives one more query, so n sequences cost n + 1 queries. queryForObject binds
        // the name as the single parameter and fails unless exactly one row returns.
        for (String name : getJdbcTemplate().queryForList(getSqlTemplates().getSql("sql-metadata-sequence-names"), String.class, schema)) {
            String sql = MessageFormat.format(template, SchemaQualifiedName.schemaPlusTable(schema, name));
            infos.add(getJdbcTemplate().queryForObject(sql, SEQUENCE_INFO_MAPPER, name));
        }
        return infos;
    }

    /**
     * @return null: the database rebuilds its indexes itself
     */
    @Override
    public String sqlRebuildIndex(String columnName, String indexName) {
        return null;
    }

    /**
     * @return DROP INDEX index ON table
     */
    @Override
    public String sqlDropIndex(String schemaPlusTable, String indexName) {
        // Only the table part of a possibly schema-qualified index name is kept, because the index
        // is named within the table after ON.
        return "DROP INDEX " + SchemaQualifiedName.valueOf(indexName).getTable() + " ON " + schemaPlusTable;
    }

    @Override
    public String sqlDropForeignKey(String schemaPlusTable, String fkName) {
        // MySQL drops a foreign key with DROP FOREIGN KEY rather than DROP CONSTRAINT.
        return "ALTER TABLE " + schemaPlusTable + " DROP FOREIGN KEY " + fkName;
    }
}

package com.im.commons.db;

import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBConstraintInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBForeignKeyInfo;
import com.im.commons.db.ddl.DBIndexInfo;
import com.im.commons.db.ddl.DBSequenceInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.LazyLoader;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFFeedback;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.support.lob.LobHandler;

public interface DatabasePlatform {

    public String IJC_SCHEMA_OTHER_TABLE_NAME = "IJC_CUSTOM_ITEMS";
    public String IJC_SCHEMA_OTHER_SHARING_TABLE_NAME = "IJC_CUSTOM_ITEMS_SHARING";
    public String NAME_PRIMARY_KEY_CONSTRAINT = "?PK";
    public String IJC_CONNECT_STRUCTURES_TABLE_NAME = "IJC_CONNECT_STRUCTURES";
    public String IJC_CONNECT_ITEMS_TABLE_NAME = "IJC_CONNECT_ITEMS";
    public String IJC_API_KEYS_TABLE_NAME = "IJC_API_KEYS";

    public DataSource getDataSource();

    public DataSourceTransactionManager getTransactionManager();

    public JdbcTemplate getJdbcTemplate();

    public DBDatabaseInfo getDBInfo();

    /**
     * This method returns the name of JChem tables, which stores information
     * about the objects in the database. It doesn't need any database query.
     *
     * @return They are all schema qualified
     */
    public Set<String> buildJChemPropertyTableNames();

    /**
     * Returns the cached set of jchem property table names
     */
    public Set<String> getJChemPropertyTableNames();

    public String getDefaultSchemaName();

    public DBTableInfo buildTableInfo(String schemaName, String tableName, LazyLoader lazyLoader, DFFeedback progress);

    /**
     * @param schemaName
     * @param tableName
     * @param lazyLoader
     * @param progress
     * @return
     */
    public DBTableInfo buildTableInfoFull(String schemaName, String tableName, LazyLoader lazyLoader, DFFeedback progress);

    /**
     * @param schemaName
     * @param selection null means all table of the schema
     * @param lazyLoader
     * @param progress
     * @return mpa from table names (schema qualified) to infos
     */
    public Map<String, DBTableInfo> buildTableInfos(String schemaName, Collection<String> selection, LazyLoader lazyLoader, DFFeedback progress);

    /**
     * The returned table infos have no primary keys, no forein keys, no indices
     *
     * @param schemaName
     * @param lazyLoader
     * @param progress
     * @return map from schema qualified names to table infos
     */
    public Map<String, DBTableInfo> buildTableInfosLazy(String schemaName, LazyLoader lazyLoader, DFFeedback progress);

    /**
     * @param schemaName
     * @param progress
     * @return map from schema qualified names to table infos
     */
    public Map<String, DBTableInfo> buildTableInfosEager(String schemaName, DFFeedback progress);

    public List<DBColInfo> buildColumnInfosForTable(String schemaName, String tableName);

    public DBColInfo buildColumnInfoForColumn(String schemaName, String tableName, String columnName);

    public List<DBIndexInfo> buildIndexInfoForTable(String schemaName, String tableName, boolean requiresValidityCheck);

    public List<DBForeignKeyInfo> buildExportedForeignKeyInfoForTable(String schemaName, String tableName, boolean qualifyReferences);

    public List<DBForeignKeyInfo> buildImportedForeignKeyInfoForTable(String schemaName, String tableName, boolean qualifyReferences);

    public LobHandler getLobHandler();

    /**
     * Reads the value of the selected cell of the result set.
     *
     * @param rs
     * @param nativeType
     * @param type
     */
    @Deprecated
    public Object readValue(ResultSet rs, String nativeType, Class<?> type, int columnNumber) throws SQLException;

    public String sqlFullColumnDefinition(String schemaName, String tableName, String columnName, String type, boolean isPrimaryKey);

    public List<DBSequenceInfo> buildSequenceInfo(String schemaName);

    public DBSequenceInfo buildSequenceInfo(String schemaName, String sequenceName);

    public String sqlCreateSequence(String sequenceName);

    /**
     * implementation for databases that have real sequences
     *
     * @param sequenceName
     * @return
     */
    public String sqlDropSequence(String sequenceName);

    /**
     * type should be VARCHAR(100)
     *
     * @param schemaName
     * @param columnName
     * @param type
     * @param defaultValue
     * @param isNullable
     * @return
     */
    public String sqlAddColumn(String schemaName, String tableName, String columnName, String type, String defaultValue, String constraints, boolean isNullable);

    /**
     *
     * @param sourceSchemaSQLVersion
     * @param targetSchemaSQLVersion
     * @return
     */
    public String sqlUpgradeCommand(String sourceSchemaSQLVersion, String targetSchemaSQLVersion);

    /**
     * delete from oldschema.table
     *
     * @param schemaName
     * @param tableName
     * @return
     */
    public String sqlDeleteRow(String schemaName, String tableName);

    /**
     * insert into schema.table (column...) values (value...)
     *
     * @param tableName
     */
    public String sqlInsertRow(SchemaQualifiedName tableName, List satListOfValues);

    /**
     * alter table and set required = true/false
     */
    public String sqlAlterColumnRequired(String schemaName, String tableName, String columnName, String columnType, String defaultValue, boolean required);

    /**
     * oracle: select sysdate from dual postgres: select current_timestamp()
     *
     * @return equivalent for now()
     */
    public String sqlNow();

    public List<String> getSchemaNames();

    public List<String> getUsedSchemas();

    public String[] getTableNames(String schemaName);

    public String sqlDropTable(String tableName);

    public void executeDDL(String[] sqls, boolean failImmediaretly);

    public void executeDDL(String sql, boolean failImmediaretly);

    String[] sqlCreateSecurityTables();

    String[] sqlCreateSecurityTablesExternalConstraints();

    String getAddUserSql();

    String getAddAuthoritySql();

    String getAddUserRoleSql();

    String getPasswordExpiresSql();

    String getPasswordDaysSql();

    String getUpdatePasswordSql();

    String getUpdatePasswordExpiresSql();

    String getSetEnabledSql();

    String getDeleteUserSql();

    String getDeleteAuthoritiesSql();

    String sqlInsertRowDefaults(SchemaQualifiedName tableName, String[] columns);

    String sqlUpdateRow(SchemaQualifiedName tableName, String name, String emptystring);

    String sqlAddUniqueConstraint(String schemaName, String tableName, String[] satColumnNames);

    String sqlDropPrimaryConstraint(String schemaName, String tableName, String[] satColumnNames);

    String sqlDropUniqueConstraint(String schemaName, String tableName, String[] satColumnNames);

    Set<String> getMetaTableNames();

    public String sqlAddForeignKey(String tableSchemaName, String tableName, String foreignKeyName, String[] columns, String[] foreignTableColumns, String foreignTableName, String foreignTableSchemaName);

    public String sqlCreateTable(String tableName, List<DBDatabaseInfo.NativeType> colInfos, List<String> satPKColNames);

    public List<DBConstraintInfo> buildConstraintInfosForTable(String schemaName, String tableName, List<DBColInfo> colInfos, boolean addColumnReferences);

    public String sqlDropForeignKey(String tableName, String fkName);

    public String[] getViewNames(String schemaName);

    public String sqlRebuildIndex(String columnName, String indexName);

    public String sqlDropIndex(String indexName, String tableName);

    public String sqlAddIndex(String tableName, String indexName, String indexType, String[] satColumnNames, boolean[] descentFlags);

    String[] sqlUpdateIJCViewsTable();

    void checkSchemaExistence(String schemaName) throws SchemaDoesNotExistException;
}

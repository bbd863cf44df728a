package com.im.commons.db;

import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.util.SchemaQualifiedName;

import java.util.List;

/**
 * Additional capabilities needed by the query builder.
 */
public interface DatabasePlatformX extends DatabasePlatform {

    public String IJC_SCHEMA_TABLE_NAME = "IJC_SCHEMA";
    public String IJC_ITEM_INFO_TABLE_NAME = "IJC_ITEM_INFO";
    @Deprecated
    public String IJC_VIEWS_TABLE_NAME = "IJC_VIEWS";
    public String IJC_USER_TABLE_NAME = "IJC_USER";
    public String IJC_ITEM_USER_TABLE_NAME = "IJC_ITEM_USER";
    public String IJC_VIEWS_SEQUENCE_NAME = "IJC_VIEWS_SEQ";

    public String IJC_SECURITY_USERS_TABLE_NAME = "IJC_SECURITY_USERS";
    public String IJC_SECURITY_AUTHORITIES_TABLE_NAME = "IJC_SECURITY_AUTHORITIES";
    public String IJC_SECURITY_INFO_TABLE_NAME = "IJC_SECURITY_INFO";

    public String IJC_INVOCATION_LOG_TABLE_NAME = "IJC_INVOCATION_LOG";
    public String IJC_CHANGE_LOG_TABLE_NAME = "IJC_CHANGE_LOG";

    public String IJC_AUTHORITIES_TABLE_NAME = "IJC_AUTHORITIES";
    public String IJC_SCHEMA_AUTHORITIES_TABLE_NAME = "IJC_SCHEMA_AUTHORITIES";
    public String IJC_VIEWS_BACKUP_TABLE_NAME = "IJC_VIEWS_BACKUP";

    public String createIdColumnNameFromTableName(String name);

    public String getCatalog();

    public String getColumnListCommaSeparated(String[] columns);

    List<String> getMetaTableNamesSorted();

    public String sqlAlterColumnDefault(SchemaQualifiedName tableName, String columnName, Class<?> columnType, String columnTypeNative, String columnTypeShortName, String defaultValue, boolean setOrDropNull);

    public String sqlAlterColumnDefault(String tableSchemaName, String tableName, String columnTypeNative, String columnTypeShortName, String defaultValue, boolean setOrDropNull);

    public String sqlAlterColumnName(String tableSchemaName, String tableName, String oldName, String newName);

    public String sqlAlterColumnSize(String tableSchemaName, String tableName, String columnName);

    public String sqlAlterTableName(String schemaName, String targetName);

    @Deprecated
    public String sqlCreateIJCViewsTable();

    public String sqlCreateFakeIJCViewsTable();

    @Deprecated
    public String sqlCreateIJCGenericsTable();

    public String sqlCreateIJCGenericsTableV512();

    public String sqlCreateIJCGenericsSharingTable();

    public String sqlCreateIJCConnectStructureMappingTable();

    public String[] sqlCreateIJCConnectCustomItemsTable();

    public String sqlCreateIJCApiKeysTable();

    public String sqlCreateIJCItemInfoTable();

    public String sqlCreateIJCItemUserTable();

    public String[] sqlCreateIJCInvocationLogTable();

    public String[] sqlCreateIJCChangesLogTable();

    public String sqlCreateIJCAuthoritiesTable();

    public String sqlCreateIJCSchemaAuthoritiesTable();

    public String sqlCreateIJCSecurityAuthoritiesAuthoritiesFK();

    public String sqlCreateIJCSchemaTable();

    public String sqlCreateIJCSecurityInfoTable();

    public String sqlCreateIJCUserTable();

    /**
     * create database integrity tables such as ijc_types, fields, item_user
     *
     * @param tableName
     * @param columns
     * @param primaryKey
     * @return
     */
    public String sqlCreateTable(String tableName, String columns, String primaryKey);

    @Override
    public String sqlCreateTable(String tableName, List<DBDatabaseInfo.NativeType> colInfos, List<String> satPKColNames);

    public String sqlCreateView(String viewName, String query);

    public String sqlDropColumn(String tableName, String colName);

    public String sqlDropView(String viewName);

    @Deprecated
    public String sqlGenericItemInsertV511();

    public String sqlGetDBSchemaVersion();

    public String sqlRetrieveSequence(String viewSequenceName);

    /**
     * insert with a sequence
     *
     * @return
     */
    @Deprecated
    public String sqlViewMetaDataInsert();

    /**
     * @return
     */
    public String sqlSchemaMetaDataInsert();

    /**
     * @return
     */
    public String sqlSchemaMetaDataNextIndex();

    /**
     * @param update when update statement
     * @return
     */
    public String sqlSetDBSchemaVersion(boolean update);

    /**
     *
     * @return
     */
    public String sqlSelectFromIjcSchema();

    /**
     * select * from ijc_schema where type = ?
     *
     * @return
     */
    public String sqlSelectFromIjcSchemaByType();

    /**
     * select ID from ijc_schema where type = ? and name = ?
     *
     * @return
     */
    public String sqlSelectFromIjcCustomItems();

    /**
     * select item_id from ijc_item_info where item_id = ?
     *
     * @return
     */
    public String sqlSelectFromIjcItemInfo();

    /**
     * select idvalue from ijc_security_info where keyvalue = ?
     *
     * @return
     */
    public String sqlSelectFromIjcSecurityInfo();

    /**
     * select item_id, min(control) from ijc_item_user where item_id in (?) and
     * user_id = ? and control in (?) group by item_id
     *
     * @return
     */
    public String sqlSelectFromIjcItemUserByUser();

    /**
     * select user_id from ijc_item_user where item_id = ? and user_id in (?)
     * and control = ?
     *
     * @return
     */
    public String sqlSelectFromIjcItemUser();

    /**
     * @return
     */
    public String sqlSelectFromIjcAuthorities();

    /**
     * Select "data" column from the table by ID
     *
     * select data from x where data.id = ?
     *
     * @return
     */
    public String sqlDataColumn();

    /**
     *
     * @param size number of columns
     * @return ? ? ?, where number if question marks is equal to size
     */
    public String getInClause(int size);

    public String sqlDeleteSharing();

    public String sqlInsertSharing();

    public String sqlQueryForCustomItemSharing();

    public String sqlUpdatePasswordColumn(int size);

    public String sqlUpdateIJCSecurityUsersAddPasswordExpires();

    public String sqlUpdateIJCSecurityUsersAddPasswordDays();

}

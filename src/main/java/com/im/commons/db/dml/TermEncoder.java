package com.im.commons.db.dml;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.im.commons.db.DBType;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import java.sql.Types;

/**
 * There are certain features that differ between DB vendors that dynamic SQL queries should take into
 * consideration. This class encodes certain types of SQL terms into strings
 * suitable for the database type that is targeted.
 */
public final class TermEncoder {
    private final DBDatabaseInfo dbInfo;

    public TermEncoder(DBDatabaseInfo dbInfo) {
        this.dbInfo = dbInfo;
    }

    public String encodeLiteral(Object value, int jdbcType) {
        DBDatabaseInfo.NativeType nt = dbInfo.nativeType(jdbcType, null, 0, 0);
        DBDatabaseInfo.ColumnSQLType ct = nt.getColumnType();
        return dbInfo.getSQLWriter().writeValueToSQL(value, ct);
    }

    public String encodePlaceholder(int jdbcType) {
        DBDatabaseInfo.NativeType nt = dbInfo.nativeType(jdbcType, null, 0, 0);
        DBDatabaseInfo.ColumnSQLType ct = nt.getColumnType();
        return dbInfo.getSQLWriter().writePlaceholderToSQL(ct);
    }

    /**
     * From the point of view of this class, an identifier is one of:
     * <ul>
     * <li>a single column name</li>
     * <li>a single table name (while <code>encodeTableRef()</code> is responsible for combining schema and table into "sname.tname" )
     * <li>a term of these two, such as "tname.cname"
     * </ul>
     *
     * @param id the identifier to encode
     * @return the id, unchanged
     */
    public String encodeIdentifier(String id)  {
        return id;
    }

    /**
     * Encodes a table name reference with its schema name (if present)
     * 
     * @param tableName
     *            schema-qualified name of the table
     * @return Without schema name: {@code TABLE_NAME}. With schema name: {@code SCHEMA_NAME.TABLE_NAME}
     */
    public String encodeTableRef(SchemaQualifiedName tableName) {
        Preconditions.checkNotNull(tableName, "tableName");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(tableName.getTable()), "The table part must not be empty: schema = '%s' table = '%s'", tableName.getSchema(), tableName.getTable());
        StringBuilder b = new StringBuilder();
        if (!Strings.isNullOrEmpty(tableName.getSchema())) {
            b.append(encodeIdentifier(tableName.getSchema())).append('.');
        }
        b.append(encodeIdentifier(tableName.getTable()));
        return b.toString();
    }

    /**
     * Encodes the name of a column, surrounded by the database's identifier quote string.
     *
     * @param columnName name of the column
     * @return the column name enclosed in the identifier quote string, e.g. {@code "COLUMN_NAME"}
     */
    public String encodeColumnRef(String columnName) {
            String quote = dbInfo.getDBIdentifierQuoteString();
            StringBuilder b = new StringBuilder();
            b.append(quote).append(encodeIdentifier(columnName)).append(quote);
            return b.toString();
    }

    /**
     * Encodes a column reference qualified by its table reference.
     *
     * @param tableName schema-qualified name of the table
     * @param columnName name of the column
     * @return the table reference as by {@link #encodeTableRef(SchemaQualifiedName)}, a dot and the column reference
     *         as by {@link #encodeColumnRef(String)}
     */
    public String encodeTableColumnRef(SchemaQualifiedName tableName, String columnName)  {
        StringBuilder b = new StringBuilder();
        b.append(encodeTableRef(tableName)).append('.').append(encodeColumnRef(columnName));
        return b.toString();
    }


    /**
     * Creates a named reference to a query parameter.
     *
     * @param paramName
     * @param jdbcType
     * @return regular param references in form of ":"+param
     */
    public String encodeParamReference(String paramName, int jdbcType) {

        return ":" + paramName;
    }

    /**
     * Whether values of the given JDBC type can be encoded.
     *
     * @param jdbcType the JDBC type
     * @return <code>false</code> for binary and array types, <code>true</code> otherwise
     */
    public boolean canEncode(int jdbcType) {
        switch (jdbcType) {
            case Types.LONGVARBINARY:
            case Types.VARBINARY:
            case Types.BINARY:
            case Types.ARRAY:
                return false;
        }
        return true;
    }

    /**
     * Returns the maximum number of elements in a list as given by the dbInfo.
     * @see DBDatabaseInfo#getMaxElementsInList()
     */
    public int getMaxElementsInList() {
        return dbInfo.getMaxElementsInList();
    }

    public DBType getDBType(){
        return dbInfo.getDBType();
    }

    /*
     Whether ORDER BY columns must be among the selected columns when SELECT DISTINCT is used
     */
    public boolean isOrderByColsMustBeInSelectCols(){
        return dbInfo.getUnsupportedDatabaseOperations().contains(DBDatabaseInfo.DatabaseOperation.SELECT_DISTINCT_WITH_ORDER_BY_WHEN_COLUMN_NOT_AMONG_SELECT_COLS);
    }

    /**
     * Whether the database supports LOB prefetching.
     *
     * @return <code>true</code> unless LOB prefetch is among the unsupported database operations
     */
    public boolean isLobPrefetched(){
        return !dbInfo.getUnsupportedDatabaseOperations().contains( DBDatabaseInfo.DatabaseOperation.LOB_PREFETCH);
    }
}

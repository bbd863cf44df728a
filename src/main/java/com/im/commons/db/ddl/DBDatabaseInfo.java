package com.im.commons.db.ddl;

import com.im.commons.db.DBType;
import com.im.commons.db.SQLWriter;

import java.io.Serializable;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.jdbc.support.lob.LobHandler;

public interface DBDatabaseInfo extends Serializable {
    public static enum DatabaseOperation {
        AUTOINCREMENT, BOOLEAN_COLUMN_TYPE, SELECT_DISTINCT_WITH_ORDER_BY_WHEN_COLUMN_NOT_AMONG_SELECT_COLS, SEQUENCES , REBUILD_INDEX, RENAME_COLUMN, LOB_PREFETCH;
    }
    public static enum PKType {INTEGER, TEXT, UNSUPPORTED};
    

    public static enum ColumnSQLType {
        BFILE(PKType.UNSUPPORTED), BIGINT(PKType.INTEGER), BIGINT_UNSIGNED(PKType.INTEGER),BIGSERIAL(PKType.INTEGER), BINARY(PKType.UNSUPPORTED), BINARY_DOUBLE(PKType.UNSUPPORTED), 
        BINARY_FLOAT(PKType.UNSUPPORTED),BIT(PKType.UNSUPPORTED), BLOB(PKType.UNSUPPORTED), BOOLEAN(PKType.UNSUPPORTED), BOOL(PKType.UNSUPPORTED),
        BYTEA(PKType.UNSUPPORTED), BPCHAR(PKType.TEXT), CHAR(PKType.TEXT),CHARACTER(PKType.TEXT),CLOB(PKType.UNSUPPORTED),DATE(PKType.UNSUPPORTED),
        DATETIME2(PKType.UNSUPPORTED), DATETIME(PKType.UNSUPPORTED), DECIMAL(PKType.UNSUPPORTED), DECIMAL_UNSIGNED(PKType.UNSUPPORTED),
        DOUBLE(PKType.UNSUPPORTED), DOUBLE_UNSIGNED(PKType.UNSUPPORTED),DOUBLE_PRECISION(PKType.UNSUPPORTED), FLOAT(PKType.UNSUPPORTED), 
        FLOAT2(PKType.UNSUPPORTED),FLOAT4(PKType.UNSUPPORTED), FLOAT8(PKType.UNSUPPORTED), FLOAT_UNSIGNED(PKType.UNSUPPORTED),
        INT(PKType.INTEGER), INT2(PKType.INTEGER), INT4(PKType.INTEGER), INT8(PKType.INTEGER),INT_IDENTITY(PKType.INTEGER),INT_UNSIGNED(PKType.INTEGER),
        INTEGER_UNSIGNED(PKType.INTEGER),INTEGER(PKType.INTEGER),IMAGE(PKType.UNSUPPORTED),LONG(PKType.UNSUPPORTED),LONGBLOB(PKType.UNSUPPORTED),
        LONG_RAW(PKType.UNSUPPORTED),LONGTEXT(PKType.UNSUPPORTED), LONGVARBINARY(PKType.UNSUPPORTED), LONGVARCHAR(PKType.UNSUPPORTED), MEDIUMBLOB(PKType.UNSUPPORTED),
        MEDIUMINT(PKType.INTEGER), MEDIUMINT_UNSIGNED(PKType.INTEGER),MEDIUMTEXT(PKType.UNSUPPORTED), MOLECULE(PKType.UNSUPPORTED), NCHAR(PKType.TEXT), NCLOB(PKType.UNSUPPORTED), NUMBER(PKType.INTEGER),
        NUMERIC(PKType.INTEGER), NVARCHAR(PKType.TEXT), NVARCHAR2(PKType.TEXT), RAW(PKType.TEXT), REAL(PKType.UNSUPPORTED),
        REAL_UNSIGNED(PKType.UNSUPPORTED), ROWID(PKType.TEXT), SERIAL(PKType.INTEGER),SMALLINT(PKType.INTEGER),SMALLINT_UNSIGNED(PKType.INTEGER),
        SYSNAME(PKType.UNSUPPORTED), TEXT(PKType.TEXT),TIME(PKType.UNSUPPORTED),TIMESTAMP(PKType.UNSUPPORTED),TINYBLOB(PKType.UNSUPPORTED),
        TINYINT(PKType.INTEGER),TINYINT_UNSIGNED(PKType.INTEGER),TINYTEXT(PKType.TEXT),UROWID(PKType.UNSUPPORTED), VARBINARY(PKType.UNSUPPORTED), VARCHAR(PKType.TEXT),
        VARCHAR2(PKType.TEXT),XMLTYPE(PKType.UNSUPPORTED);



        private final PKType primaryKeyType;
        ColumnSQLType(PKType primaryKeyType) {
            this.primaryKeyType = primaryKeyType   ;
        }

        public PKType getPrimaryKeyType() {
            return primaryKeyType;
        }

        public static ColumnSQLType findByName(String name) {
            ColumnSQLType colType = null;
            try {
                name = name.replaceAll("[+ ]", "_");
                colType = ColumnSQLType.valueOf(name);
            }catch(Throwable t) {
                Logger.getLogger(DBDatabaseInfo.class.getName()).log(Level.WARNING, "No ColumnSQLType for: {0}",name);
                Logger.getLogger(DBDatabaseInfo.class.getName()).log(Level.FINE,null,t);
            }
            return colType;
        }
    }

    public static final String DEFAULT_JCHEMPROPERTIES_TABLE_NAME = "JChemProperties"; 
    public static final String CART_PROP_JChemPropertiesTable = "JChemPropertiesTable";
    public static final String CART_PROP_TableType = "tableType";
    public static final String INDEX_UNIQUE="UNIQUE";
    public static final String ARRAY="ARRAY";
    public static final String BIGINT="BIGINT";
    public static final String BINARY="BINARY";
    public static final String BIT="BIT";
    public static final String BLOB="BLOB";
    public static final String BOOLEAN="BOOLEAN";
    public static final String CHAR="CHAR";
    public static final String CLOB="CLOB";
    public static final String DATALINK="DATALINK";
    public static final String DATE="DATE";
    public static final String DECIMAL="DECIMAL";
    public static final String DISTINCT="DISTINCT";
    public static final String DOUBLE="DOUBLE";
    public static final String FLOAT="FLOAT";
    public static final String INT="INT";
    public static final String INTEGER="INTEGER";
    public static final String JAVA_OBJECT="JAVA_OBJECT";
    public static final String LONGVARBINARY="LONGVARBINARY";
    public static final String LONGVARCHAR="LONGVARCHAR";
    public static final String NCHAR="NCHAR";
    public static final String NULL="NULL";
    public static final String NUMBER="NUMBER";
    public static final String NUMERIC="NUMERIC";
    public static final String NVARCHAR="NVARCHAR";
    public static final String NVARCHAR2="NVARCHAR2";
    public static final String OTHER="OTHER";
    public static final String REAL="REAL";
    public static final String REF="REF";
    public static final String ROWID="ROWID";
    public static final String SMALLINT="SMALLINT";
    public static final String STRUCT="STRUCT";
    public static final String TIME="TIME";
    public static final String TIMESTAMP="TIMESTAMP";
    public static final String TINYINT="TINYINT";
    public static final String VARBINARY="VARBINARY";
    public static final String VARCHAR="VARCHAR";
    public static final String VARCHAR2="VARCHAR2";



    public static enum ColumnSizing {
        NONE, FIXED, UPWARDS_ONLY,DOWNWARDS_ONLY, ANY;
    }

    public static enum ResizingSupported {
        NOT_ALLOWED, LENGTH_AND_SCALE, LENGTH_ONLY, UNKNOWN;
    }

    public interface NativeType  extends Serializable{
        public int getJdbcType();

        /**
         * Returns name of native type.
         * In case of custom types, this is a custom type name,
         * otherwise native type corresponding to {@link ColumnSQLType}.
         * @return 
         */
        public String getNativeType();

        public ColumnSQLType getColumnType();

        public int getLength();

        public boolean hasLength();

        public boolean isLengthSpecified();

        public boolean isScaleSpecified();

        /**
         * A default length in case that length is resizing to the length that is not specified for database.
         * @return 
         */
        public Integer getMinAllowedLength();

        /**
         * A max. length allowed for current datatype, -1 if no length limit.
         * @return 
         */
        public Integer getMaxAllowedLength();

        public boolean isResizingSupported();

        public NativeType reSize(int length);

        public int getScale();

        public boolean hasScale();

        /**
         * A default scale in case that scale is rescaled to the number that is less than minimal scale or greater than maximal scale.
         * @return 
         */
        public Integer getMinAllowedScale();

        /**
         * A max. scale allowed in this kind of native type.
         * @return 
         */
        public Integer getMaxAllowedScale();

        public boolean isRescalingSupported();

        public NativeType reScale(int scale);

        public String columnDefinition();

        public boolean isSupported();

        /** 
         * Returns message format for constructing column definition.
         * First parameter (0) should be column name, as per {@link MessageFormat} pattern.
         */
        public String getColumnDefinitionMesageFormat();
    }


    /**
     * Gets identifier quoting string
     * @return quoting string
     */
    public String getDBIdentifierQuoteString();

    /**
     * The maximum length a table name may have.
     * @return the maximum length a table name may have
     */
    public int getMaxTableNameLength();

    /**
     * The maximum length a column name may have.
     * @return the maximum length a column name may have
     */
    public int getMaxColumnNameLength();

    /**
     * The maximum length an index name may have.
     * @return the maximum length an index name may have
     */
    public int getMaxIndexNameLength();

    /**
     * Gets {@link DBType} of this database.
     * @return 
     */
    public DBType getDBType();

    /**
     * Returns DB operations unsupported by this db. See {@link DatabaseOperation}.
     * @return unmodifiable set if un unsuported db operations.
     */
    public Set<DatabaseOperation> getUnsupportedDatabaseOperations();
    
    public int getMaxElementsInList();

    /**
     * Returns database dialect dependent {@link SQLWriter}.
     * @return 
     */
    public SQLWriter getSQLWriter();

    /**
     * Returns {@link LobHandler} used to get/set CLOB and BLOB values (limited to LOBs with length lower than  4000).
     * @return 
     */
    public LobHandler getLobHandler();

    /**
     * A database dependent variable for SQL.
     * Oracle, Postgres uses ":variable", where MSSQL uses "@variable"
     * @param name  name of the variable
     * @return 
     */
    public String convertAndWriteVariable(String name, ColumnSQLType colType, Object value);
    
    public Object createBindVariable(final String name, final ColumnSQLType colType, final Object value);

    public boolean supportsOperation(DatabaseOperation operation);

    /**
     * Returns NativeType created from nativeTypeName. Implementation should take care that already existing object is returned in case of equal native type.
     * Second call of this function with nativeTypeName that is, evaluates as an equal, will not create second near independent instance of {@link NativeType}.
     * @param nativeTypeName
     * @return 
     */
    public NativeType nativeType(String nativeTypeName);
    
    /**
     * Returns NativeType created from nativeTypeName. Implementation should take care that already existing object is returned in case of equal native type.
     * Second call of this function with nativeTypeName that is, evaluates as an equal, will not create second near independent instance of {@link NativeType}.
     * @param nativeTypeName
     * @param jdbcType
     * @return 
     */
    public NativeType nativeType(int jdbcType, String nativeTypeName);
    
    public NativeType nativeType(int jdbcType, String nativeTypeName, int lengthOrNegativeOneIfNotSpecified);
    
    public NativeType nativeType(int jdbcType, String nativeTypeName, int lengthOrNegativeOneIfNotSpecified, int scaleOrNegativeOneIfNotSpecified);
    
    public NativeType[] availableNativeTypesForColumnType(String javaJdbcTypeCanonicalName);

    /**
     * Returns true if default value should be filled if adding notnull column on existing table.
     * @return 
     * @see #requiresNotNullUnique() 
     */
    public boolean requiresNotNullDefault();

    /**
     * Returns true if default value should be filled if adding not null column of provided colType on existing table.
     * @param colType
     * @return 
     */
    public boolean requiresNotNullDefault(ColumnSQLType colType);
    
    /**
     * Returns true if fk column should be set to notnull.
     * @return 
     */
    public boolean requiresNotNullFK();

    /**
     * Returns true if unique column should be set to notnull.
     * @return 
     * @see #requiresNotNullFK() 
     */
    public boolean requiresNotNullUnique();

    /**
     * Returns supported values for ON UPDATE action in foreign keys.
     * @return 
     */
    public String[] supportedForeignKeyOnUpdateValues();

    /**
     * Returns supported values for ON DELETE action in foreign keys.
     * @return 
     */
    public String[] supportedForeignKeyOnDeleteValues();

    /**
     * Returns appropriate readable update rule name corresponding to number.
     * @param rule
     * @return 
     * @see DatabaseMetaData#getImportedKeys(java.lang.String, java.lang.String, java.lang.String) 
     */
    public String getUpdateRuleAction(int rule);
    
    public String getDeleteRuleAction(int rule);

    /**
     * Returns a supported index types according to databaseInfo.
     * @return 
     */
    public String[] supportedIndexTypes();

    /**
     * In some cartridge (like MYSQL cartridge functions returning non null datatype are returned with default empty string).
     * @param defaultValue
     * @param columnType
     * @return 
     */
    public String prepareDefaultFromDatabaseMetadata(String defaultValue, ColumnSQLType columnType);
    
    public boolean isSupportsSchemas();
    
    /**
     * In case db supports cartridge where DB platform user can create multiple cartridge installation, returns owner of the cartridge.
     * @return 
     */
    public default String getCartridgeOwner() { return null;};

    /**
     * @return if db is mysql, whether JChem cartridge version (i.e. JCSI.getVersion()) is current
     */
    public default Integer isCartridgeJChemVersionCurrent() { return null; };
    /**
     * @return if db is mysql, whether the cartridge's JChem tab's ttable version is current 
     */
    public default Integer isCartridgeJChemTableVersionCurrent() { return null; }; 

    /**
     * @return if db is mysql, the cartridge's JChem tab's ttable version, if any
     */
    public default String getJChemCartServerJChemTableVersion() { return null; }; 
    
    /**
     * @return if db is mysql, the cartridge version, if any
     */
    public default String getJChemCartServerJChemVersion() { return null; }; 

    /**
     * @return if db is mysql, whether the cartridge is installed 
     */
    public default boolean isCartridgeInstalled() { return false; }; 

    /**
     * @return if db is mysql, whether the cartridge is running 
     */
    public default boolean isCartridgeRunning() { return false; }; 

    /**
     * Return native type that is correctly set up according to db dialect.
     * @return 
     */
    public String fixNativeType(String nativeType);
    
    public boolean convertNamesToUpperCase();
    
    public boolean convertNamesToLowerCase();
}

/*
 * Maps JDBC type codes and native type names to per-database column definitions and converts Java
 * values into bind variables and SQL literals, with the database-specific text coming from
 * SqlTemplates entries looked up through a handle built from the DBType. The nativeType methods
 * pick a template key and hand the template to PlatformNativeType, which splits it into a
 * MessageFormat pattern plus optional length and scale bounds. Value conversion runs from
 * convertAndWriteVariable to createBindVariable, through a registry keyed by the value's class
 * name and then a convertor chosen by column type, and ends in the SQL writer registry that
 * renders the literal. Foreign-key rule lookups turn a DatabaseMetaData action code into its
 * constant name and match it against parallel code and value lists from the templates. Subclasses
 * adjust behaviour through registerJdbcType, addSQLWriter, the unsupported-operations set and
 * createLobHandler.
 */
package com.im.commons.db.ddl;

import com.beldetia.api.ijc.db.DbHandle;
import com.beldetia.api.ijc.db.SqlTemplates;
import com.beldetia.ijc.data.convertors.DataConvertorUtils;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.im.commons.db.DBType;
import com.im.commons.db.SQLWriter;
import com.im.commons.db.SQLWriterRegistry;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.sql.DatabaseMetaData;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openide.util.NbBundle;
import org.springframework.jdbc.support.lob.DefaultLobHandler;
import org.springframework.jdbc.support.lob.LobHandler;

/**
 * Provides helper methods for implementations of the DBDatabaseInfo interface.
 *
 */
public abstract class AbstractDBInfo implements DBDatabaseInfo {

    private static final Logger LOG = Logger.getLogger(AbstractDBInfo.class.getName());
    /**
     * Matches a whole "min,max" bound with one optional trailing sizing character; "1,4000+" gives
     * groups "1", "4000" and "+", while "0,38" gives "0", "38" and a null third group. Both
     * numbers may be negative.
     */
    private static final Pattern SIZE_STRING_PATTERN = Pattern.compile("(-?\\d+),(-?\\d+)(.)?");
    /**
     * Name prefix of the DatabaseMetaData action constants, such as importedKeyCascade, that are
     * collected by reflection into IMPORTED_KEY_ACTION_MAP.
     */
    private static final String FK_ACTION_PREFIX = "importedKey";
    /**
     * Per-instance writer registry; getSQLWriter returns it and addSQLWriter fills it, so each
     * database info renders literals with its own writers.
     */
    private final SQLWriterRegistry sqlWritersRegistry = new SQLWriterRegistry();
    /**
     * Converts raw values to bind variables by class name; it is an inner-class instance, so its
     * convertors belong to this database info object.
     */
    private final ColumnValueConvertorRegistry columnValueConvertorRegistry = new ColumnValueConvertorRegistry();

    /**
     * Filled lazily on first lookup by getJdbcImportedKeyAction; maps each action constant's int
     * value to its field name.
     */
    private static final Map<Integer, String> IMPORTED_KEY_ACTION_MAP = new HashMap<Integer, String>();
    /**
     * Static and shared by every instance and subclass; the values, lower-cased, become part of
     * template keys in nativeType(int, String, int, int).
     */
    private static final Map<Integer, String> JDBC_TO_SQL_TYPES = new HashMap<Integer, String>();
    static {
        // Any JDBC code not put here makes the int-based nativeType lookup throw, so a type a
        // database must handle needs an entry here or through registerJdbcType.
        registerJdbcType(Types.ARRAY, "ARRAY");
        registerJdbcType(Types.BIGINT, "BIGINT");
        registerJdbcType(Types.BINARY, "BINARY");
        registerJdbcType(Types.BIT, "BIT");
        registerJdbcType(Types.BLOB, "BLOB");
        registerJdbcType(Types.BOOLEAN, "BOOLEAN");
        registerJdbcType(Types.CHAR, "CHAR");
        registerJdbcType(Types.CLOB, "CLOB");
        registerJdbcType(Types.DATALINK, "DATALINK");
        registerJdbcType(Types.DATE, "DATE");
        registerJdbcType(Types.DECIMAL, "DECIMAL");
        registerJdbcType(Types.DISTINCT, "DISTINCT");
        registerJdbcType(Types.DOUBLE, "DOUBLE");
        registerJdbcType(Types.FLOAT, "FLOAT");
        registerJdbcType(Types.INTEGER, "INTEGER");
        registerJdbcType(Types.JAVA_OBJECT, "JAVA_OBJECT");
        registerJdbcType(Types.LONGVARBINARY, "LONGVARBINARY");
        registerJdbcType(Types.LONGVARCHAR, "LONGVARCHAR");
        registerJdbcType(Types.NCHAR, "NCHAR");
        registerJdbcType(Types.NULL, "NULL");
        registerJdbcType(Types.NUMERIC, "NUMERIC");
        registerJdbcType(Types.NVARCHAR, "NVARCHAR");
        registerJdbcType(Types.OTHER, "OTHER");
        registerJdbcType(Types.REAL, "REAL");
        registerJdbcType(Types.REF, "REF");
        registerJdbcType(Types.ROWID, "ROWID");
        registerJdbcType(Types.SMALLINT, "SMALLINT");
        registerJdbcType(Types.STRUCT, "STRUCT");
        registerJdbcType(Types.TIME, "TIME");
        registerJdbcType(Types.TIMESTAMP, "TIMESTAMP");
        registerJdbcType(Types.TINYINT, "TINYINT");
        registerJdbcType(Types.VARBINARY, "VARBINARY");
        registerJdbcType(Types.VARCHAR, "VARCHAR");
    }

    /**
     * Because the map is static, a registration made by one subclass is seen by all instances;
     * registering an existing code replaces its name.
     */
    protected static void registerJdbcType(int jdbcType, String sqlType) {
        JDBC_TO_SQL_TYPES.put(jdbcType, sqlType);
    }

    private final DBType dbType;
    // DbHandle for accessing SqlTemplates
    private final DbHandle dbHandle;
    /**
     * Operations which are not supported by this database.
     */
    protected final Set<DatabaseOperation> unsupportedDatabaseOperations = Sets.newHashSet();
    private final String dbIdentifierQuoteString;

    private LobHandler lobHandler;

    /**
     * dbIdentifierQuoteString is kept as given and returned unchanged by
     * getDBIdentifierQuoteString.
     */
    public AbstractDBInfo( DBType dbType, String dbIdentifierQuoteString) {
        this.dbType = dbType;
        // The handle URI is "jdbc:" plus the type string plus ":", e.g. type "abc" gives
        // "jdbc:abc:"; every SqlTemplates lookup in this class goes through this handle, so all
        // template text follows the DBType.
        dbHandle = DbHandle.forUri("jdbc:" + dbType.getType() + ":");
        this.dbIdentifierQuoteString = dbIdentifierQuoteString;
    }

    @Override
    public String getDBIdentifierQuoteString() {
        return dbIdentifierQuoteString;
    }

    @Override
    public DBType getDBType() {
        return dbType;
    }

    /**
     * Indicates that a database operation is supported
     * by this database
     *
     * @param op an operation to check
     * @return true if supported
     */
    @Override
    public boolean supportsOperation(DatabaseOperation op) {
        // Anything never added to the set counts as supported, so an empty set means every
        // operation is supported.
        return !unsupportedDatabaseOperations.contains(op);
    }

    /*
     * Indicates which database operations are
     * not available on the database.
     *
     * @return a set of operations not supported by the database.
     */

    @Override
    public Set<DatabaseOperation> getUnsupportedDatabaseOperations() {
        // Hands out a new set so callers cannot change which operations this instance reports as
        // unsupported.
        return new HashSet<>(unsupportedDatabaseOperations);
    }

    @Override
    public String[] supportedIndexTypes() {
        // A new array is built on each call, so callers may modify the result freely.
        return new String[] {
            "UNIQUE"
        };
    }

    /**
     *
     * @return the maximum elements in an IN list.
     */
    @Override
    public int getMaxElementsInList() {
        // Fixed at 1000 for every database unless a subclass overrides it.
        return 1000;
    }

    /**
     * Required for checking that names' length don't exceed limits.
     *
     * @return maximum length of a table name in the database
     */
    @Override
    public int getMaxTableNameLength() {
        // The name-length limits here and below come from the DBType, not from templates.
        return getDBType().getMaxTableNameLength();
    }

    /**
     * Required for checking that names' length don't exceed limits.
     *
     * @return maximum length of a column name in the database
     */
    @Override
    public int getMaxColumnNameLength() {
        return getDBType().getMaxColumnNameLength();

    }

    /**
     * Required for checking that names' length don't exceed limits.
     *
     * @return maximum length of an index name in the database
     */
    @Override
    public int getMaxIndexNameLength() {
        return getDBType().getMaxIndexNameLength();
    }

    @Override
    public NativeType nativeType(String nativeColumnType) {
        // The name is upper-cased to form the key, so "varchar" looks up
        // "column-definition-VARCHAR"; the result has JDBC type 0 and neither length nor scale
        // specified, and a missing template leaves a type whose isSupported is false.
        String formatKey = nativeColumnType.toUpperCase();
        String formatString = SqlTemplates.get(dbHandle).getSql("column-definition-" + formatKey);
        return new PlatformNativeType(nativeColumnType, formatString);
    }

    /**
     * Discovers the native type with neither size nor scale specified.
     *
     * @param jdbcType - from java.sql.Types
     * @param suppliedType - String supplied
     * @return information object about the native column definition
     */
    @Override
    public final NativeType nativeType(int jdbcType, String suppliedType) {
        // Integer.MIN_VALUE is the marker for "not given" that the four-argument overload turns
        // into 0 with the matching specified flag false.
        return nativeType(jdbcType, suppliedType, Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    /**
     *
     * @param jdbcType - java.sql.Types type
     * @param suppliedType - a user or database supplied native type string
     * @param size - column size in characters
     * @return information object about the native column definition
     */
    @Override
    public final NativeType nativeType(int jdbcType, String suppliedType, int size) {
        // Passes the size through and marks only the scale as not given.
        return nativeType(jdbcType, suppliedType, size, Integer.MIN_VALUE);
    }

    /**
     *
     * @param jdbcType - java.sql.Types type
     * @param suppliedType - a user or database supplied native type string
     * @param size - column size in characters
     * @param scale - column scale
     * @return information object about the native column definition
     */
    @Override
    public NativeType nativeType(int jdbcType, String suppliedType, int size, int scale) {
        // An unregistered JDBC code is logged and rejected with IllegalArgumentException before
        // any template lookup.
        String jdbcKey = JDBC_TO_SQL_TYPES.get(jdbcType);
        if (jdbcKey == null) {
            String msg = "Data type not supported: jdbcType=" + jdbcType + " suppliedType=" + suppliedType;
            LOG.warning(msg);
            throw new IllegalArgumentException(msg);
        }

        // Lower-cased for the native-type key, e.g. Types.VARCHAR gives
        // "column-definition-native-type-varchar".
        jdbcKey = jdbcKey.toLowerCase();

        String nativeType;
        // A supplied type always wins; otherwise the database's native name comes from the
        // template, and with no template the upper-cased JDBC name, e.g. "VARCHAR", is used.
        if (suppliedType == null) {
            nativeType = SqlTemplates.get(dbHandle).getSql("column-definition-native-type-" + jdbcKey);
            if (nativeType == null) {
                nativeType = jdbcKey.toUpperCase();
            }
        } else {
            nativeType = suppliedType;
        }
        // The format template key uses the upper-cased native name, so a supplied "nvarchar2"
        // looks up "column-definition-NVARCHAR2".
        String formatKey = nativeType.toUpperCase();
        String formatString = SqlTemplates.get(dbHandle).getSql("column-definition-" + formatKey);
        // A missing format template is only logged; the returned type then has a null format
        // string, reports isSupported false and gives a null column definition.
        if (formatString == null) {
            LOG.log(Level.WARNING, "Unknown format string for: formatKey={0} jdbcType={1} jdbcKey={2} suppliedType={3}",
                    new Object[]{formatKey, jdbcType, jdbcKey, suppliedType});
        }
        // Each marker becomes 0 with its flag false; nativeType(Types.DECIMAL, null, 10) yields
        // length 10 marked specified and scale 0 marked unspecified, which meets the constructor's
        // rule that unspecified values are 0.
        return new PlatformNativeType(jdbcType, nativeType, size == Integer.MIN_VALUE ? 0 : size,
                scale == Integer.MIN_VALUE ? 0 : scale, formatString, size != Integer.MIN_VALUE, scale != Integer.MIN_VALUE);
    }

    /**
     * Finds the native types available for the requested column type, using the
     * whitespace separated list from SqlTemplates.getSql("types-definitions-" + columnType).
     *
     * @param columnType, column type to find the native types of.
     * @return the available native types, empty if none are defined
     */
    @Override
    public NativeType[] availableNativeTypesForColumnType(String columnType) {
        // The key uses columnType exactly as passed, without changing its case, unlike the
        // column-definition keys.
        String types = SqlTemplates.get(dbHandle).getSql("types-definitions-" + columnType);

        if (types != null) {
            types = types.trim();
            if (types.length() > 0) {
                // Whitespace-separated names, so "A  B\tC" yields three entries, each resolved
                // through nativeType(String) and its own column-definition template.
                String[] typeNames = types.split("\\s+");
                final NativeType[] nts;
                if (typeNames.length == 0) {
                    nts = new NativeType[1];
                    nts[0] = nativeType(types);
                } else {
                    nts = new NativeType[typeNames.length];
                    for (int i = 0; i < typeNames.length; i++) {
                        String type = typeNames[i];
                        nts[i] = nativeType(type);
                    }

                }
                return nts;
            }
        }
        // A missing or blank template gives an empty array, never null.
        return new NativeType[0];
    }

    @Override
    public boolean requiresNotNullDefault() {
        return false;
    }

    @Override
    public boolean requiresNotNullDefault(ColumnSQLType type) {
        // A null type is treated as needing a default.
        if (type == null) {
            return true;
        }
        // Large-object types are exempt from needing a NOT NULL default; every other listed or
        // unlisted type returns true.
        return (type != ColumnSQLType.BLOB
                && type != ColumnSQLType.CLOB
                && type != ColumnSQLType.LONGBLOB
                && type != ColumnSQLType.LONGTEXT
                && type != ColumnSQLType.LONGVARBINARY
                && type != ColumnSQLType.LONGVARCHAR
                && type != ColumnSQLType.LONG_RAW
                && type != ColumnSQLType.MEDIUMBLOB
                && type != ColumnSQLType.TINYBLOB);
    }

    @Override
    public boolean requiresNotNullFK() {
        // Foreign-key columns follow the unique-column rule, so a subclass overriding
        // requiresNotNullUnique changes this result too unless it also overrides this method.
        return requiresNotNullUnique();
    }

    @Override
    public boolean requiresNotNullUnique() {
        return false;
    }

    /**
     * Reads every public DatabaseMetaData field whose name has the prefix; these are static int
     * constants, hence getInt(null). If two names shared a value, the one put last would stay.
     */
    private static void initImportedKeyActionMap( ) {
        // Get all importedKey... actions from java.sql.DataBaseMetaData class.
        for (Field f : DatabaseMetaData.class.getFields()) {
            if (f.getName().startsWith(FK_ACTION_PREFIX)) {
                try {
                    int val = f.getInt(null);
                    IMPORTED_KEY_ACTION_MAP.put(val, f.getName());
                } catch (IllegalAccessException ex) {
                    // A field that cannot be read is logged and skipped; the remaining actions are
                    // still mapped.
                    LOG.log(Level.WARNING, "Could not determine value for " + f.getName(), ex);
                }
            }
        }

    }

    /**
     * Synchronized so the lazy fill and the lookups never overlap; since emptiness triggers the
     * fill, a map that reflection left empty is rebuilt on each call.
     */
    private static synchronized String getJdbcImportedKeyAction( int code) {

        if (IMPORTED_KEY_ACTION_MAP.isEmpty()) {
            initImportedKeyActionMap();
        }
        // Unknown codes give null, which getFKRuleAction treats as no action.
        return IMPORTED_KEY_ACTION_MAP.get(code);
    }

    @Override
    public String[] supportedForeignKeyOnDeleteValues() {
        // Split on commas without trimming, so "CASCADE,SET NULL" gives two entries; a null or
        // empty template gives an empty array.
        final String values = SqlTemplates.get(dbHandle).getSql( "fk-on-delete-values");
        return Strings.isNullOrEmpty(values) ? new String[0] : values.split(",");
    }

    @Override
    public String[] supportedForeignKeyOnUpdateValues() {
        final String values = SqlTemplates.get(dbHandle).getSql("fk-on-update-values");
        return Strings.isNullOrEmpty(values) ? new String[0] : values.split(",");
    }

    @Override
    public String getUpdateRuleAction( int actionCode) {
        // Codes and values are parallel lists from the templates: the code at an index names a
        // DatabaseMetaData constant and the value at the same index is the SQL clause to use.
        final String codesString = SqlTemplates.get(dbHandle).getSql( "fk-on-update-codes");
        final String[] codes = Strings.isNullOrEmpty(codesString) ? new String[0] : codesString.split(",");

        final String valuesString = SqlTemplates.get(dbHandle).getSql( "fk-on-update-values");
        final String[] values = Strings.isNullOrEmpty(valuesString) ? new String[0] : valuesString.split(",");

        return getFKRuleAction(codes, values, actionCode);
    }

    @Override
    public String getDeleteRuleAction( int actionCode) {
        final String codesString = SqlTemplates.get(dbHandle).getSql( "fk-on-delete-codes");
        final String[] codes = Strings.isNullOrEmpty(codesString) ? new String[0] : codesString.split(",");

        final String valuesString = SqlTemplates.get(dbHandle).getSql("fk-on-delete-values");
        final String[] values = Strings.isNullOrEmpty(valuesString) ? new String[0] : valuesString.split(",");
        return getFKRuleAction(codes, values, actionCode);
    }

    /**
     * Matches the constant name for actionCode against the code list and returns the value at the
     * same index.
     */
    private String getFKRuleAction( final String[] codes, final String[] values, int actionCode) {

        // Lists of different lengths fail with IllegalArgumentException, since the index pairing
        // would be meaningless.
        Preconditions.checkArgument(codes.length == values.length, "Action codes: " + Arrays.toString(codes)
                + " should match update rules: " + Arrays.toString(values));

        String jdbcAction = getJdbcImportedKeyAction(actionCode);

        // A code with no DatabaseMetaData constant gives null, the same as no action.
        if (jdbcAction == null) {
            return null; // No action
        }

        for (int i = 0; i < codes.length; i++) {
            // Case-insensitive but untrimmed; with codes "importedKeyCascade,importedKeySetNull",
            // values "CASCADE,SET NULL" and code importedKeySetNull, index 1 matches and "SET
            // NULL" is returned, but a space after a comma in the template would stop a match.
            if (codes[i].compareToIgnoreCase(jdbcAction) == 0) {
                return values[i];
            }
        }
        return null; // No action
    }

    @Override
    public String fixNativeType(String nativeType) {
        // Cuts at the first "(" only when it is past position 0, so "number(10, 2)" becomes
        // "number" while a string starting with "(" is kept whole.
        int pos = nativeType.indexOf("(");
        if (pos > 0) {
            nativeType = nativeType.substring(0, pos);
        }
        // Runs of spaces become "+", so "double precision" turns into "DOUBLE+PRECISION", matching
        // the "+"-for-space convention used in template keys and format strings.
        return nativeType.replaceAll(" +", "+").toUpperCase();
    }

    /**
     * Splits a comma list from the properties without trimming; a missing or empty value gives an
     * empty array.
     */
    public static String[] lookupArrayValues( Properties props, String key) {
        String types = props.getProperty(key);
        if (types == null || types.length() == 0) {
            return new String[0];
        }
        return types.split(",");
    }

    /**
     * Converts a value of the supported type into its SQL literal. A null value, or one
     * converting to null, gives the literal "NULL".
     * @param clsName class name of the value
     * @param columnType target column type
     * @param value to convert from with clsName, and return in string format.
     * @return "NULL" or the SQL literal of the value.
     */
    @Override
    public String convertAndWriteVariable(String clsName, ColumnSQLType columnType, Object value) {
        // Null is written as the literal NULL without consulting any convertor.
        if (value == null) {
            return "NULL";
        }

        // A convertor may itself return null, which is also written as NULL.
        Object bindVariable = createBindVariable(clsName, columnType, value);
        if (bindVariable == null) {
            return "NULL";
        }
        // The writer registry chooses how to render the converted value from the column type.
        return getSQLWriter().writeValueToSQL(bindVariable, columnType);
    }

    @Override
    public Object createBindVariable(String clsName, ColumnSQLType columnType, Object value) {
        // The message is loaded on every call, but the null check only runs when assertions are
        // enabled.
        final String msg = NbBundle.getMessage(AbstractDBInfo.class, "EXC_unsuppColType");
        assert columnType != null : msg;
        return columnValueConvertorRegistry.createBindVariable(clsName, columnType, value);
    }

    @Override
    public SQLWriter getSQLWriter() {
        // The registry itself serves as the SQL writer for this database.
        return sqlWritersRegistry;
    }

    protected void addSQLWriter(ColumnSQLType colType, SQLWriter.SQLValueWriter writer) {
        sqlWritersRegistry.addWriter(colType, writer);
    }

    @Override
    public LobHandler getLobHandler() {
        // Created on the first call and reused afterwards, so createLobHandler runs once per
        // instance.
        if (lobHandler == null) {
            lobHandler = createLobHandler();
        }
        return lobHandler;
    }

    /**
     * Subclasses override this to supply a database-specific LOB handler.
     */
    protected LobHandler createLobHandler() {
        return new DefaultLobHandler();
    }

    @Override
    public boolean convertNamesToUpperCase() {
        // The template defaults to "false"; Boolean.valueOf gives true only for "true" in any
        // case, so any other text means no conversion.
        final String value = SqlTemplates.get(dbHandle).getSql( "metadata-convertNamesToUpperCase", "false");
        return Boolean.valueOf(value);
    }

    @Override
    public boolean convertNamesToLowerCase() {
        final String value = SqlTemplates.get(dbHandle).getSql( "metadata-convertNamesToLowerCase", "false");
        return Boolean.valueOf(value);
    }

    /**
     * Looks up a convertor factory by a value's fully qualified class name, then asks that factory
     * for the convertor matching the column type.
     */
    class ColumnValueConvertorRegistry implements Serializable {

        private static final long serialVersionUID = 1L;
        private Map<String, ColumnValueConvertorFactory> columnConvertorFactories = new HashMap<String, ColumnValueConvertorFactory>();

        ColumnValueConvertorRegistry() {
            // Boolean, the three java.sql date-time classes, java.util.Date and String have
            // convertors; values of any other class pass through unchanged.
            columnConvertorFactories.put(Boolean.class.getName(), new BooleanColumnValueConvertorFactory());
            columnConvertorFactories.put(Date.class.getName(), new DateColumnValueConvertorFactory());
            columnConvertorFactories.put(java.sql.Date.class.getName(), new DateColumnValueConvertorFactory());
            columnConvertorFactories.put(Timestamp.class.getName(), new DateColumnValueConvertorFactory());
            columnConvertorFactories.put(Time.class.getName(), new DateColumnValueConvertorFactory());
            columnConvertorFactories.put(String.class.getName(), new TextColumnConvertor());
        }

        /**
         * Registering a class that already has a factory replaces it.
         */
        void registerConvertor( Class cls, ColumnValueConvertorFactory factory) {
            columnConvertorFactories.put(cls.getName(), factory);
        }

        /**
         * Turns value into a bind variable for the given column type. Values of
         * classes without a registered convertor are returned unchanged.
         */
        public Object createBindVariable( String cls, ColumnSQLType columnType, Object value) {
            // The match is by exact class name, so a subclass of a registered class is not found
            // and its value is returned as is.
            ColumnValueConvertorFactory fact = columnConvertorFactories.get(cls);
            if (fact == null) {
                return value;
            }
            // Depends on the factory returning a convertor for this column type; the factories in
            // this class only assert that one exists.
            ColumnValueConvertor conv = fact.getConvertorFor(columnType);
            return conv.createBindVariable(value);
        }
    }

    /**
     * Picks the convertor that fits a column type, so one value class can bind differently per
     * column.
     */
    public interface ColumnValueConvertorFactory {

        ColumnValueConvertor getConvertorFor(ColumnSQLType columnType);
    }

    public interface ColumnValueConvertor {

        Object createBindVariable(Object value);
    }

    /**
     * Returns itself for every column type and binds the value's toString text, with null kept as
     * null.
     */
    class TextColumnConvertor implements ColumnValueConvertorFactory, ColumnValueConvertor, Serializable {

        public static final long serialVersionUID = 1L;

        @Override
        public ColumnValueConvertor getConvertorFor(ColumnSQLType columnType) {
            return this;
        }

        @Override
        public Object createBindVariable(Object value) {
            if (value == null) {
                return null;
            }
            return value.toString();
        }
    }

    /**
     * Stores a boolean as Boolean, as the number 1 or 0, or as "Y" or "N" depending on the column
     * type.
     */
    public class BooleanColumnValueConvertorFactory implements ColumnValueConvertorFactory, Serializable {

        private static final long serialVersionUID = 1L;
        private final Map<ColumnSQLType, BooleanValueColumnConvertor> typesMap = new EnumMap<ColumnSQLType, BooleanValueColumnConvertor>(ColumnSQLType.class);

        BooleanColumnValueConvertorFactory() {
            // The three convertors are shared across the type entries; TRUE into INTEGER gives 1,
            // into VARCHAR gives "Y", into BOOLEAN gives Boolean.TRUE.
            BooleanValueColumnConvertor boolConv = new BooleanValueColumnConvertor(Boolean.TRUE, Boolean.FALSE);
            BooleanValueColumnConvertor numConv = new BooleanValueColumnConvertor(new Integer(1), new Integer(0));
            BooleanValueColumnConvertor textConv = new BooleanValueColumnConvertor("Y", "N");
            typesMap.put(ColumnSQLType.BOOLEAN, boolConv);
            typesMap.put(ColumnSQLType.BOOL, boolConv);
            typesMap.put(ColumnSQLType.BIT, numConv);
            typesMap.put(ColumnSQLType.BIGINT, numConv);
            typesMap.put(ColumnSQLType.DECIMAL, numConv);
            typesMap.put(ColumnSQLType.DOUBLE, numConv);
            typesMap.put(ColumnSQLType.FLOAT, numConv);
            typesMap.put(ColumnSQLType.INTEGER, numConv);
            typesMap.put(ColumnSQLType.INT, numConv);
            typesMap.put(ColumnSQLType.INT2, numConv);
            typesMap.put(ColumnSQLType.INT4, numConv);
            typesMap.put(ColumnSQLType.INT8, numConv);
            typesMap.put(ColumnSQLType.MEDIUMINT, numConv);
            typesMap.put(ColumnSQLType.NUMERIC, numConv);
            typesMap.put(ColumnSQLType.NUMBER, numConv);
            typesMap.put(ColumnSQLType.REAL, numConv);
            typesMap.put(ColumnSQLType.SMALLINT, numConv);
            typesMap.put(ColumnSQLType.TINYINT, numConv);
            typesMap.put(ColumnSQLType.CHAR, textConv);
            typesMap.put(ColumnSQLType.MEDIUMTEXT, textConv);
            typesMap.put(ColumnSQLType.TEXT, textConv);
            typesMap.put(ColumnSQLType.TINYTEXT, textConv);
            typesMap.put(ColumnSQLType.VARCHAR, textConv);
            typesMap.put(ColumnSQLType.VARCHAR2, textConv);
            typesMap.put(ColumnSQLType.NVARCHAR2, textConv);
        }

        @Override
        public ColumnValueConvertor getConvertorFor(ColumnSQLType columnType) {
            // A column type not in the map, such as DATE, gives null; the assertion reports it
            // only when assertions are enabled.
            BooleanValueColumnConvertor convertor = typesMap.get(columnType);
            assert convertor != null : "Unsupported column type for boolean: " + columnType;
            return convertor;
        }
    }

    public class BooleanValueColumnConvertor implements ColumnValueConvertor, Serializable {

        private static final long serialVersionUID = 1L;

        private final Object trueValue;
        private final Object falseValue;

        /**
         * The stored objects are returned as they are for every matching value, not copied.
         */
        public BooleanValueColumnConvertor(Object trueValue, Object falseValue) {
            this.trueValue = trueValue;
            this.falseValue = falseValue;
        }

        @Override
        public Object createBindVariable(Object value) {
            if (value == null) {
                return null;
            }
            Boolean b;
            // Non-Boolean values are parsed from their text, and Boolean.valueOf accepts only
            // "true" in any case, so "1" or "Y" map to false.
            if (value instanceof Boolean) {
                b = (Boolean) value;
            } else {
                b = Boolean.valueOf(value.toString());
            }

            // Auto-unboxing picks the stored true or false object.
            if (b) {
                return trueValue;
            } else {
                return falseValue;
            }
        }
    }

    /**
     * Shared date preparation: turns the incoming value into a java.util.Date, or null when the
     * conversion yields no date.
     */
    private abstract class AbstractDateValueColumnConvertor implements ColumnValueConvertor, Serializable {

        public Date prepareDate(Object value) {
            return DataConvertorUtils.convertDate(value, null).orNull();
        }
    }

    /**
     * DATE binds a java.sql.Date, TIMESTAMP and both DATETIME types a Timestamp, TIME a
     * java.sql.Time, and the numeric types the epoch milliseconds as a Long.
     */
    private final class DateColumnValueConvertorFactory implements ColumnValueConvertorFactory, Serializable {

        private static final long serialVersionUID = 1L;
        private final Map<ColumnSQLType, AbstractDateValueColumnConvertor> typesMap = new EnumMap<ColumnSQLType, AbstractDateValueColumnConvertor>(ColumnSQLType.class);

        DateColumnValueConvertorFactory() {
            SQLDateTimeValueColumnConvertor dateTimeConv = new SQLDateTimeValueColumnConvertor(true, true);
            SQLDateTimeValueColumnConvertor dateConv = new SQLDateTimeValueColumnConvertor(true, false);
            SQLDateTimeValueColumnConvertor timeConv = new SQLDateTimeValueColumnConvertor(false, true);
            LongDateValueColumnConvertor longConv = new LongDateValueColumnConvertor();
            typesMap.put(ColumnSQLType.DATE, dateConv);
            typesMap.put(ColumnSQLType.TIMESTAMP, dateTimeConv);
            typesMap.put(ColumnSQLType.DATETIME, dateTimeConv);
            typesMap.put(ColumnSQLType.DATETIME2, dateTimeConv);
            typesMap.put(ColumnSQLType.TIME, timeConv);
            typesMap.put(ColumnSQLType.BIGINT, longConv);
            typesMap.put(ColumnSQLType.DECIMAL, longConv);
            typesMap.put(ColumnSQLType.INTEGER, longConv);
            typesMap.put(ColumnSQLType.INT, longConv);
            typesMap.put(ColumnSQLType.MEDIUMINT, longConv);
            typesMap.put(ColumnSQLType.NUMERIC, longConv);
            typesMap.put(ColumnSQLType.NUMBER, longConv);
        }

        @Override
        public ColumnValueConvertor getConvertorFor(ColumnSQLType columnType) {
            AbstractDateValueColumnConvertor convertor = typesMap.get(columnType);
            assert convertor != null : "Unsupported column type for date: " + columnType;
            return convertor;
        }

    }

    /**
     * The two flags choose which java.sql class the date becomes.
     */
    private final class SQLDateTimeValueColumnConvertor extends AbstractDateValueColumnConvertor {

        private static final long serialVersionUID = 1L;
        private boolean date;
        private boolean time;

        public SQLDateTimeValueColumnConvertor(boolean date, boolean time) {
            this.date = date;
            this.time = time;
        }

        @Override
        public Object createBindVariable(Object value) {
            if (value == null) {
                return null;
            }

            // Every result keeps the same millisecond value; only the wrapping class changes.
            Date d = prepareDate(value);

            // Both flags give a Timestamp, date alone a java.sql.Date and time alone a
            // java.sql.Time; a value of 86400000 ms into a TIME column becomes a Time with those
            // same milliseconds.
            if (date && time) {
                return new java.sql.Timestamp(d.getTime());
            } else if (date) {
                return new java.sql.Date(d.getTime());
            } else if (time) {
                return new java.sql.Time(d.getTime());
            }
            // Reached only with both flags false, which gives a java.sql.Date; no such convertor
            // is built in this class.
            return new java.sql.Date(d.getTime());
        }
    }

    /**
     * Binds a date as its epoch milliseconds for numeric columns, e.g. a Date at 0 ms becomes the
     * Long 0.
     */
    private final class LongDateValueColumnConvertor extends AbstractDateValueColumnConvertor {

        private static final long serialVersionUID = 1L;

        private LongDateValueColumnConvertor() {
        }

        @Override
        public Object createBindVariable(Object value) {
            if (value == null) {
                return null;
            }
            Date d = prepareDate(value);
            return new Long(d.getTime());
        }
    }

    /**
     * JAXB writes each field as an XML attribute except the serial id and the two specified flags,
     * so a type read from XML keeps both flags at their initial true.
     */
    @XmlRootElement(name = "nativeType")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static final class PlatformNativeType implements NativeType, Serializable {

        @XmlTransient
        private static final long serialVersionUID = 1L;
        @XmlAttribute
        private int jdbcType;
        @XmlAttribute
        private String nativeType;
        @XmlAttribute
        private ColumnSQLType columnType;
        @XmlAttribute
        private int length;
        @XmlAttribute
        private int scale;
        @XmlAttribute
        private String formatString;
        @XmlAttribute
        private Integer minLength;
        @XmlAttribute
        private Integer maxLength;
        @XmlAttribute
        private Integer minScale;
        @XmlAttribute
        private Integer maxScale;
        /**
         * Both sizings stay NONE unless the format template carries a matching bound part, which
         * makes hasLength and hasScale false.
         */
        @XmlAttribute
        private ColumnSizing lengthSizing = ColumnSizing.NONE;
        @XmlAttribute
        private ColumnSizing scaleSizing = ColumnSizing.NONE;
        @XmlTransient
        private boolean lengthSpecified = true;
        @XmlTransient
        private boolean scaleSpecified = true;

        /**
         * JAXB needs the no-argument constructor.
         */
        private PlatformNativeType() {
            // For Serialization
        }

        /**
         * Used by nativeType(String): JDBC type 0, length and scale 0 and both marked unspecified.
         */
        private PlatformNativeType( String nativeType, String formatString) {
            this(0, nativeType, 0, 0, formatString, false, false);
        }

        /**
         * Both length and scale count as specified, even when 0.
         */
        public PlatformNativeType( int jdbcType, String nativeType, int length, int scale, String formatString) {
            this(jdbcType, nativeType, length, scale, formatString, true, true);
        }

        /**
         * Length is specified and scale is 0 and unspecified.
         */
        public PlatformNativeType( int jdbcType, String nativeType, int length, String formatString) {
            this(jdbcType, nativeType, length, 0, formatString, true, false);
        }

        /**
         * Parses the format template into a MessageFormat pattern and the optional length and
         * scale bounds, and records which of length and scale were given.
         */
        private PlatformNativeType( int jdbcType, String nativeType, int length, int scale, String formatString, boolean lengthSpecified, boolean scaleSpecified) {
            this.jdbcType = jdbcType;
            // The name is upper-cased before both storing it and finding its ColumnSQLType, so the
            // case of the input does not matter.
            this.nativeType = nativeType.toUpperCase();
            this.columnType = ColumnSQLType.findByName(nativeType.toUpperCase());
            this.length = length;
            this.lengthSpecified = lengthSpecified;
            // An unspecified length must be 0, otherwise IllegalArgumentException; the same rule
            // holds for scale below.
            if (!lengthSpecified) {
                Preconditions.checkArgument(length == 0);
            }
            this.scale = scale;
            this.scaleSpecified = scaleSpecified;
            if (!scaleSpecified) {
                Preconditions.checkArgument(scale == 0);
            }
            if (formatString != null) {
                // Format string is in one of the following forms:
                // [format-string]
                // [format-string] [size]
                // [format-string] [size] [scale]
                // format-string contains {0} for the length and {1} for the scale
                // size for sized types is in the form: [minSize],[maxSize](opt)
                // scale for scaled types is in the form: [minScale],[maxScale](opt)
                // in both the opt value (if given) determined the resizing allowed for the type.

                String lengthString = null;
                String scaleString = null;

                // Whitespace separates the parts, so spaces inside the pattern are written as "+";
                // e.g. "VARCHAR2({0}+CHAR) 1,4000+" gives pattern "VARCHAR2({0} CHAR)", minLength
                // 1, maxLength 4000 and UPWARDS_ONLY.
                String[] parts = formatString.split("\\s+");
                // When splitting yields no parts the whole string becomes the pattern with "+"
                // turned into spaces and no bounds.
                if (parts.length == 0) {
                    this.formatString = formatString.replaceAll("\\+", " ");
                } else {
                    this.formatString = parts[0].replaceAll("\\+", " ");
                    if (parts.length > 1) {
                        lengthString = parts[1];
                        if (parts.length > 2) {
                            scaleString = parts[2];
                        }
                    }
                    if (lengthString != null) {
                        // The bound part must match in full; text that does not match leaves the
                        // bounds null and the sizing NONE.
                        Matcher m = SIZE_STRING_PATTERN.matcher(lengthString);
                        if (m.matches()) {
                            // groupCount reports the pattern's three groups whether or not the
                            // last one took part, so this check always passes after a match.
                            int count = m.groupCount();
                            if (count >= 2) {
                                String min = m.group(1);
                                String max = m.group(2);
                                String opt = m.group(3);

                                // The pattern guarantees digits, so parsing fails only on
                                // overflow, e.g. "99999999999,10"; that bound then stays null
                                // while the sizing is still set.
                                try {
                                    minLength = new Integer(min);
                                } catch (NumberFormatException nfe) {
                                    // Unparsable bound is only logged
                                    LOG.throwing(getClass().getName(), "PlatformNativeType", nfe);
                                }

                                try {
                                    maxLength = new Integer(max);
                                } catch (NumberFormatException nfe) {
                                    // Unparsable bound is only logged
                                    LOG.throwing(getClass().getName(), "PlatformNativeType", nfe);
                                }
                                // The trailing character sets the sizing; "0,38" with none gives
                                // ANY.
                                lengthSizing = determineResizing(opt);
                            }
                        }
                    }
                    // Scale bounds follow the same format and rules as length bounds.
                    if (scaleString != null) {
                        Matcher m = SIZE_STRING_PATTERN.matcher(scaleString);
                        if (m.matches()) {
                            int count = m.groupCount();
                            if (count >= 2) {
                                String min = m.group(1);
                                String max = m.group(2);
                                String opt = m.group(3);
                                try {
                                    minScale = new Integer(min);
                                } catch (NumberFormatException nfe) {
                                    // Unparsable bound is only logged
                                    LOG.throwing(getClass().getName(), "PlatformNativeType", nfe);
                                }

                                try {
                                    maxScale = new Integer(max);
                                } catch (NumberFormatException nfe) {
                                    // Unparsable bound is only logged
                                    LOG.throwing(getClass().getName(), "PlatformNativeType", nfe);
                                }
                                scaleSizing = determineResizing(opt);
                            }
                        }
                    }
                }
            }
        }

        /**
         * No character gives ANY, "+" UPWARDS_ONLY, "-" DOWNWARDS_ONLY, "=" FIXED, and any other
         * character, e.g. "*", also gives ANY.
         */
        private ColumnSizing determineResizing( String opt) {
            if (opt == null) {
                return ColumnSizing.ANY;
            }
            if ("+".equals(opt)) {
                return ColumnSizing.UPWARDS_ONLY;
            }
            if ("-".equals(opt)) {
                return ColumnSizing.DOWNWARDS_ONLY;
            }
            if ("=".equals(opt)) {
                return ColumnSizing.FIXED;
            }
            return ColumnSizing.ANY;
        }

        /**
         * Copy-style constructor for reSize and reScale: everything is taken as given, so the
         * pattern is not parsed again and the column type is not looked up again.
         */
        private PlatformNativeType( int jdbcType, String nativeType, ColumnSQLType columnType, int length, int scale, String formatString,
                ColumnSizing lengthSizing, ColumnSizing scaleSizing, Integer minLength, Integer maxLength, Integer minScale, Integer maxScale,
                boolean lengthSpecified, boolean scaleSpecified) {
            this.jdbcType = jdbcType;
            this.nativeType = nativeType.toUpperCase();
            this.columnType = columnType;
            this.length = length;
            this.scale = scale;
            this.formatString = formatString;
            this.lengthSizing = lengthSizing;
            this.scaleSizing = scaleSizing;
            this.minLength = minLength;
            this.maxLength = maxLength;
            this.minScale = minScale;
            this.maxScale = maxScale;
            this.lengthSpecified = lengthSpecified;
            this.scaleSpecified = scaleSpecified;
        }

        @Override
        public int getJdbcType() {
            return jdbcType;
        }

        @Override
        public String getNativeType() {
            return nativeType;
        }

        @Override
        public ColumnSQLType getColumnType() {
            return columnType;
        }

        /**
         * Old name for the length; setSize changes this object in place, unlike reSize which
         * returns a new one.
         */
        @Deprecated
        public int getSize() {
            return length;
        }

        @Deprecated
        public void setSize( int size) {
            this.length = size;
        }

        @Override
        public int getLength() {
            return length;
        }

        @Override
        public boolean hasLength() {
            // Depends on whether the template had a length part, not on the length value, so a
            // length of 10 without a length part still gives false.
            return lengthSizing != ColumnSizing.NONE;
        }

        @Override
        public boolean isLengthSpecified() {
            return lengthSpecified;
        }

        @Override
        public boolean isScaleSpecified() {
            return scaleSpecified;
        }

        @Override
        public Integer getMinAllowedLength() {
            return minLength;
        }

        @Override
        public Integer getMaxAllowedLength() {
            return maxLength;
        }

        @Override
        public boolean isResizingSupported() {
            // ANY, UPWARDS_ONLY and DOWNWARDS_ONLY all allow resizing here; the direction and the
            // min and max bounds are not checked in this class.
            return lengthSizing != ColumnSizing.NONE && lengthSizing != ColumnSizing.FIXED;
        }

        @Override
        public NativeType reSize( int newLength) {
            // Returns a new object and leaves this one unchanged; a positive new length marks the
            // length specified, while reSize(0) keeps the previous flag.
            return new PlatformNativeType(jdbcType, nativeType, columnType, newLength, scale, formatString,
                    lengthSizing, scaleSizing, minLength, maxLength, minScale, maxScale, lengthSpecified || newLength > 0,
                    scaleSpecified);
        }

        @Override
        public int getScale() {
            return scale;
        }

        /**
         * Changes this object in place, unlike reScale.
         */
        public void setScale( int scale) {
            this.scale = scale;
        }

        @Override
        public boolean hasScale() {
            // Like hasLength, this depends on whether the template had a scale part.
            return scaleSizing != ColumnSizing.NONE;
        }

        @Override
        public Integer getMinAllowedScale() {
            return minScale;
        }

        @Override
        public Integer getMaxAllowedScale() {
            return maxScale;
        }

        @Override
        public boolean isRescalingSupported() {
            return scaleSizing != ColumnSizing.NONE && scaleSizing != ColumnSizing.FIXED;
        }

        @Override
        public NativeType reScale( int newScale) {
            // A positive new scale marks the scale specified; otherwise the previous flag is kept.
            return new PlatformNativeType(jdbcType, nativeType, columnType, length, newScale, formatString,
                    lengthSizing, scaleSizing, minLength, maxLength, minScale, maxScale, lengthSpecified, scaleSpecified || newScale > 0);
        }

        @Override
        public String columnDefinition() {
            return columnDefinition(length, scale);
        }

        public String columnDefinition( int size, int scale) {
            if (formatString == null) {
                return null;
            }
            // Size and scale are passed as strings so MessageFormat inserts plain digits:
            // "VARCHAR({0})" with 4000 gives "VARCHAR(4000)", not a locale-grouped number. Single
            // quotes in the pattern are MessageFormat escapes, so a literal quote in a template
            // must be doubled.
            return MessageFormat.format(formatString, "" + size, "" + scale);
        }

        @Override
        public boolean isSupported() {
            // A type is supported exactly when a column-definition template was found.
            return formatString != null;
        }

        @Override
        public String getColumnDefinitionMesageFormat() {
            // The pattern after "+" became spaces and with the bound parts removed.
            return formatString;
        }

        @Override
        public boolean equals( Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            // Compares the type identity, length, scale, bounds and sizings, but not the format
            // string or the two specified flags.
            final PlatformNativeType other = (PlatformNativeType) obj;
            if (this.jdbcType != other.jdbcType) {
                return false;
            }
            if ((this.nativeType == null) ? (other.nativeType != null) : !this.nativeType.equals(other.nativeType)) {
                return false;
            }
            if (this.columnType != other.columnType) {
                return false;
            }
            if (this.length != other.length) {
                return false;
            }
            if (this.scale != other.scale) {
                return false;
            }
            // The reference test first handles both null or the same object; otherwise a null on
            // this side or unequal values make them differ.
            if (this.minLength != other.minLength && (this.minLength == null || !this.minLength.equals(other.minLength))) {
                return false;
            }
            if (this.maxLength != other.maxLength && (this.maxLength == null || !this.maxLength.equals(other.maxLength))) {
                return false;
            }
            if (this.minScale != other.minScale && (this.minScale == null || !this.minScale.equals(other.minScale))) {
                return false;
            }
            if (this.maxScale != other.maxScale && (this.maxScale == null || !this.maxScale.equals(other.maxScale))) {
                return false;
            }
            if (this.lengthSizing != other.lengthSizing) {
                return false;
            }
            if (this.scaleSizing != other.scaleSizing) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Mixes fields with a multiplier of 37; every field used is also compared by equals,
            // so equal objects get equal hashes.
            int hash = 7;
            hash = 37 * hash + this.jdbcType;
            hash = 37 * hash + (this.nativeType != null ? this.nativeType.hashCode() : 0);
            hash = 37 * hash + (this.columnType != null ? this.columnType.hashCode() : 0);
            hash = 37 * hash + this.length;
            hash = 37 * hash + this.scale;
            hash = 37 * hash + (this.minLength != null ? this.minLength.hashCode() : 0);
            hash = 37 * hash + (this.maxLength != null ? this.maxLength.hashCode() : 0);
            hash = 37 * hash + (this.minScale != null ? this.minScale.hashCode() : 0);
            hash = 37 * hash + (this.lengthSizing != null ? this.lengthSizing.hashCode() : 0);
            hash = 37 * hash + (this.scaleSizing != null ? this.scaleSizing.hashCode() : 0);
            return hash;
        }
    }
}

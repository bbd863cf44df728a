/*
 * Gives one database type its SQL text and schema metadata over a single DataSource. Most DDL and
 * DML strings come from the SqlTemplates chosen by the connection URL; a few are built inline or
 * are fixed strings. Metadata is read by reader classes that share one JdbcTemplate. The
 * constructor checks and logs the data source and builds that template. The database info, the
 * transaction manager and the JChem property table set are made on first use and kept in fields.
 * buildTableInfosImpl is the main path: it reads table and view names, gets column, constraint,
 * foreign-key and index data either for the whole schema or per table, and returns full or lazily
 * proxied table infos depending on the load type and on thread-context flags that turn reader
 * caching on.
 */
package com.im.commons.db;

import com.beldetia.api.ijc.db.DbHandle;
import com.beldetia.api.ijc.db.DbLookup;
import com.beldetia.api.ijc.db.SqlTemplates;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.im.commons.Pair;
import com.im.commons.base.ThreadContext;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBConstraintInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBForeignKeyInfo;
import com.im.commons.db.ddl.DBIndexInfo;
import com.im.commons.db.ddl.DBSequenceInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.DBTableInfoImpl;
import com.im.commons.db.ddl.DBTableInfoProxy;
import com.im.commons.db.ddl.LazyLoader;
import com.im.commons.db.impl.DBColInfoReader;
import com.im.commons.db.impl.DBConstraintInfoReader;
import com.im.commons.db.impl.DBForeignKeyInfoReader;
import com.im.commons.db.impl.DBIndexInfoReader;
import com.im.commons.db.impl.DBTableInfoReader;
import com.im.commons.db.impl.DBViewReader;
import com.im.commons.db.util.DBUtils;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFFeedback;
import com.im.commons.util.CaseInsensitiveMap;
import com.im.commons.util.CaseInsensitiveSet;
import com.im.commons.util.Utils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.openide.util.NbBundle;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.jdbc.CannotGetJdbcConnectionException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.MetaDataAccessException;
import org.springframework.jdbc.support.SQLExceptionTranslator;
import org.springframework.jdbc.support.lob.LobHandler;
import org.springframework.util.StopWatch;

/**
 * Abstract implementation of the DatabasePlatform interface.
 */
public abstract class AbstractDatabasePlatform implements DatabasePlatformX {

    /**
     * Key for the flag that getLoadingSchemaContext puts in its map and isLoadingSchema reads back
     * from the current ThreadContext. When this flag or FILTERING_NODES is true,
     * buildTableInfosImpl lets the metadata readers use their caches.
     */
    private static final String LOADING_SCHEMA = "LOADING_SCHEMA";

    /**
     * Key for the node-filtering flag, read by isFilteringNodes; it turns reader caching on in the
     * same way as LOADING_SCHEMA.
     */
    private static final String FILTERING_NODES = "FILTERING_NODES";

    /**
     * Chooses how buildTableInfosImpl treats each table or view. LAZY proxies every item when a
     * loader is given, EAGER builds every item in full, and HYBRID lets canBeLazyLoaded decide
     * item by item.
     */
    private enum LoadType {
        LAZY, EAGER, HYBRID
    };

    private static final Logger LOG = Logger.getLogger(AbstractDatabasePlatform.class.getName());

    /**
     * the list of IJC meta tables
     */
    private static final List<String> META_TABLE_NAMES = Collections.unmodifiableList(new ArrayList<>(Arrays.asList(
        "IJC_SCHEMA",
        "IJC_ITEM_INFO",
        "IJC_AUTHORITIES",
        "IJC_SCHEMA_AUTHORITIES",
        "IJC_SECURITY_USERS",
        "IJC_SECURITY_AUTHORITIES",
        "IJC_USER",
        "IJC_ITEM_USER",
        "IJC_SECURITY_INFO",
        "IJC_CUSTOM_ITEMS",
        "IJC_VIEWS",
        "IJC_VIEWS_BACKUP",
        "IJC_INVOCATION_LOG",
        "IJC_CHANGE_LOG",
        "IJC_CUSTOM_ITEMS_SHARING",
        "IJC_CONNECT_STRUCTURES",
        "IJC_CONNECT_ITEMS",
        "IJC_API_KEYS"
    )));

    /**
     * Set view of the same names, so getMetaTableNames can answer membership tests. The list above
     * keeps the declared order for getMetaTableNamesSorted. Both are unmodifiable and shared by
     * all instances.
     */
    private static final Set<String> META_TABLE_NAMES_SET = Collections.unmodifiableSet(new HashSet<>(META_TABLE_NAMES));
    
    /**
     * Database catalog used when reading metadata
     */
    private String catalog;
    
    /**
     * Names of (known) tables defining JChem properties.
     */
    private Set<String> jchemPropertyTableNames = Collections.emptySet();
    /**
     * Guards the one-time build in getJChemPropertyTableNames. Until a build runs,
     * jchemPropertyTableNames is the empty set, so canBeLazyLoaded then sees no property tables.
     */
    private boolean jchemPropertyTableNamesInitialized = false;
    
    /**
     * The transaction manager, created lazily.
     */
    private DataSourceTransactionManager txman;
    
    // database info, created lazily
    private DBDatabaseInfo dbInfo;
    
    // names of schemas used by this datasource
    private List<String> usedSchemas;
    
    // JDBC infra
    private final DataSource dataSource;
    /**
     * Built over the same data source at the end of the constructor. Every reader and template
     * query here runs through it, and its exception translator is the one used to convert
     * SQLExceptions.
     */
    private final JdbcTemplate jdbcTemplate;


    /**
     * dataSource is assigned first because preInitValidate reads it back through getDataSource.
     * preInitValidate can be overridden and runs inside this constructor, so an override runs
     * before any subclass field is initialised.
     */
    protected AbstractDatabasePlatform(DataSource dds) {
        // Set internal data source
        dataSource = dds;

        // Check sanity
        preInitValidate();
        LOG.log(Level.INFO, "Creating AbstractDatabasePlatform with: {0}", dds);
        // Writes the data source and this instance at FINE to a separate logger named TIMER, in
        // addition to the INFO line above.
        java.util.logging.Logger.getLogger("TIMER").log(Level.FINE,
                "AbstractDatabasePlatform", new Object[]{dds, this});

        // Log connection info for valid configs only.
        logConnectionInfo(dds);

        // Created last; logConnectionInfo is static and works on dds directly, so it does not need
        // the template.
        jdbcTemplate = new JdbcTemplate(dataSource);
    }
    
    /**
     * Returns an immutable one-entry map with LOADING_SCHEMA set to true; when its entries are in
     * the current ThreadContext, isLoadingSchema returns true.
     */
    public static Map<?,?> getLoadingSchemaContext() {
        return ImmutableMap.of(LOADING_SCHEMA, true);
    }
    
    /**
     * True only while the current ThreadContext holds Boolean true under LOADING_SCHEMA.
     */
    public static boolean isLoadingSchema() {
        return isThreadContextFlagSet(LOADING_SCHEMA);
    }
    
    /**
     * Counterpart of getLoadingSchemaContext for the FILTERING_NODES flag read by
     * isFilteringNodes.
     */
    public static Map<?,?> getFilteringNodesContext() {
        return ImmutableMap.of(FILTERING_NODES, true);
    }
    
    public static boolean isFilteringNodes() {
        return isThreadContextFlagSet(FILTERING_NODES);
    }
    
    /**
     * Only a Boolean with value true counts. A missing property, Boolean false or the String
     * "true" all give false.
     */
    private static boolean isThreadContextFlagSet(String flag) {
        Object value = ThreadContext.getCurrent().getProperty(flag);
        if ((value instanceof Boolean) && ((Boolean) value).booleanValue()) {
            return true;
        }
        return false;        
    }
    
    /**
     * Empties the table, constraint, foreign-key and index reader caches kept for this JDBC URL.
     * Later cached reads for that URL then go back to the database.
     */
    public static void clearAllCaches(String jdbcConnectionURL) {
        DBTableInfoReader.clearCache(jdbcConnectionURL);
        DBConstraintInfoReader.clearCache(jdbcConnectionURL);
        DBForeignKeyInfoReader.clearCache(jdbcConnectionURL);
        DBIndexInfoReader.clearCache(jdbcConnectionURL);
    }
    
    /**
     * Turns the checked MetaDataAccessException into an unchecked DataRetrievalFailureException,
     * keeping the cause, so getDBInfo does not need a throws clause.
     */
    private String fetchIdentifierQuoteString() {
        try {
            return DBUtils.getIdentifierQuoteString(getDataSource());
        }
        catch (MetaDataAccessException ex) {
            throw new DataRetrievalFailureException(NbBundle.getMessage(AbstractDatabasePlatform.class, "EXC_errGettingIdentifierQuoteString"), ex);
        }            
    }    

    @Override
    public final DataSource getDataSource() {
        return dataSource;
    }
    
    @Override
    public final JdbcTemplate getJdbcTemplate() {
        return jdbcTemplate;
    }

    
    /**
     * Given a BaseDataSource (or subclass), returns one of the platform (subclass) instances.
     * @throws InitializationException If no DataSource is available or no platform supports it
     */
    public static DatabasePlatform create(BaseDataSource bds) {
        // If dataSource is empty, attempt to find DataSource in the context.
        if(bds == null) {
            // A null argument makes create fall back to the BaseDataSource stored in the current
            // ThreadContext under the BaseDataSource class key. If none is stored,
            // InitializationException is thrown.
            LOG.info("Attempting to use DataSource from the context");
            bds = (BaseDataSource) ThreadContext.getCurrent().getProperty(BaseDataSource.class);

            if(bds == null) {
                throw new InitializationException("No DataSource in the context");
            }

            LOG.log(Level.INFO, "Found DataSource in the context: {0}", bds);
        }

        // Platform factories are found through the lookup tied to the data source URL, so which
        // factories are offered depends on that URL.
        Collection<? extends DatabasePlatformFactory> factories = DbLookup.getLookup(
                DbHandle.forUri(bds.getUrl()))
                .lookupAll(DatabasePlatformFactory.class);

        String driver = bds.getDriverClassName();
        String url = bds.getUrl();

        // Factories are tried in the order the lookup returns them, and the first whose
        // supports(driver, url) is true builds the platform. The order therefore matters when more
        // than one factory accepts the same driver and URL.
        for (DatabasePlatformFactory factory : factories) {
            LOG.log(Level.INFO, "Testing {0} for {1}, {2}", new Object[]{factory.getClass().getName(), driver, url});
            if (factory.supports(driver, url)) {
                return factory.create(bds);
            }
        }

        // Reached when no factory accepts the driver and URL, including when the lookup returns no
        // factories at all.
        throw new InitializationException("No DatabasePlatform for " + bds);
    }


    /**
     * Queries the database each time it is called and replaces the field with the new set. It does
     * not set jchemPropertyTableNamesInitialized, so a later getJChemPropertyTableNames call still
     * runs its own first build.
     */
    @Override
    public Set<String> buildJChemPropertyTableNames() {
        jchemPropertyTableNames = findJChemPropertyTables();
        LOG.log(Level.INFO, "Found {0} JChem property tables", jchemPropertyTableNames.size());
        return jchemPropertyTableNames;
    }
    
    @Override
    public Set<String> getJChemPropertyTableNames() {
        // The flag is set before the build runs, so the query runs at most once through this
        // getter; further refreshes need buildJChemPropertyTableNames.
        if (!jchemPropertyTableNamesInitialized) {
            jchemPropertyTableNamesInitialized = true;
            buildJChemPropertyTableNames();
        }
        // Wraps the set held at this moment. A later rebuild assigns a new set to the field, so
        // views handed out earlier keep showing the old contents.
        return Collections.unmodifiableSet(jchemPropertyTableNames);
    }

    @Override
    public Set<String> getMetaTableNames() {
        return META_TABLE_NAMES_SET;
    }
    
    @Override
    public List<String> getMetaTableNamesSorted() {
       return META_TABLE_NAMES;
    }

    /**
     * Failures caused by CannotGetJdbcConnectionException are dropped silently. Every other
     * metadata failure is logged at FINER only, so logConnectionInfo never lets a metadata error
     * stop construction.
     */
    private static void handleMetadataException(MetaDataAccessException ex) {
        // Connection failures are not logged.
        if (!(ex.getMostSpecificCause() instanceof CannotGetJdbcConnectionException)) {
            LOG.log(Level.FINER, "Cannot get DB metadata", ex);
        }
    }

    /**
     * Each property is read in its own try block, so one failed read does not stop the others.
     * Values that could not be read appear in the log as null for the strings and 0 for the
     * versions.
     */
    private static void logConnectionInfo(DataSource ds) {
        String productName = null;
        String productVersion = null;
        int majorVersion = 0;
        int minorVersion = 0;
        
        try {
            // JdbcUtils.extractDatabaseMetaData gets a connection from the DataSource, calls the
            // named DatabaseMetaData method by reflection and releases the connection again, so
            // each of these four reads uses a connection of its own.
            productName = JdbcUtils.extractDatabaseMetaData(ds, "getDatabaseProductName");
        } catch (MetaDataAccessException mdae) {
            handleMetadataException(mdae);
        }

        try {
            productVersion = JdbcUtils.extractDatabaseMetaData(ds, "getDatabaseProductVersion");
        } catch (MetaDataAccessException mdae) {
            handleMetadataException(mdae);
        }

        try {
            majorVersion = JdbcUtils.extractDatabaseMetaData(ds, "getDatabaseMajorVersion");
        } catch (MetaDataAccessException mdae) {
            handleMetadataException(mdae);
        }
        
        try {
            minorVersion = JdbcUtils.extractDatabaseMetaData(ds, "getDatabaseMinorVersion");
        } catch (MetaDataAccessException mdae) {
            handleMetadataException(mdae);
        }

        // Logged at INFO as one multi-line message.
        String s = "Database Info:\n"
                + "Product name: " + productName + "\n"
                + "Product version: " + productVersion + "\n"
                + "Major version: " + majorVersion + "\n"
                + "Minor version: " + minorVersion + "\n";
        LOG.info(s);
    }
    
    /**
     * Created on first call and then reused, so every caller shares one transaction manager over
     * this platform's data source.
     */
    @Override
    public final DataSourceTransactionManager getTransactionManager() {
        // Created lazily.
        if(txman == null) {
            txman = new DataSourceTransactionManager(getDataSource());
        }
        
        return txman;
    }
    
    @Override
    public LobHandler getLobHandler() {
        // Comes from the database info, so the first call also creates dbInfo, which needs the
        // identifier quote string from the database.
        return getDBInfo().getLobHandler();
    }
    
    @Override
    public String getDefaultSchemaName() {
        // Assumes the data source is a BaseDataSource. Any other DataSource makes this cast throw
        // ClassCastException.
        return ((BaseDataSource) getDataSource()).getSchema();
    }

    @Override
    public String getCatalog() {
        // Passed as the catalog argument to getPrimaryKeys. Per JDBC, a null catalog means the
        // catalog is not used to narrow the metadata search.
        return catalog;
    }

    protected void preInitValidate() {
        DataSource dds = getDataSource();

        // Gives a clearer error than a later NullPointerException when no data source was
        // supplied.
        if (dds == null)
            throw new IllegalStateException("Data source not initialized. Verify schema .ijs file.");
    }

    /**
     * Subclass hook that builds the database-specific info from the identifier quote string the
     * database reports.
     */
    protected abstract DBDatabaseInfo createDatabaseInfo(String quoteString);

    /**
     * Returns the database info, created on first use.
     */
    @Override
    public final DBDatabaseInfo getDBInfo() {
        if (dbInfo == null) {
            // If fetching the quote string throws, dbInfo stays null and the next call tries
            // again.
            String quotStr = fetchIdentifierQuoteString();  // Can't create dbInfo without this.
            dbInfo = createDatabaseInfo(quotStr);
            // JDBC reports a single space when identifier quoting is not supported. The info is
            // still created with that value; only a warning is logged.
            if (quotStr.equals(" ")) {
                LOG.log(Level.WARNING, "Identifier quote string not supported for this connection, dbType={0}", dbInfo.getDBType());
            }
        }

        return dbInfo;
    }

    protected SqlTemplates getSqlTemplates() {
        // Looked up again on each call from the data source URL, so every SQL getter below uses
        // the templates of the database that URL names. Casts to BaseDataSource like
        // getDefaultSchemaName.
        return SqlTemplates.get(DbHandle.forUri(((BaseDataSource) getDataSource()).getUrl()));
    }

    /**
     * Returns a well known ID column name from the table name, default for get
     * next ID, SqlUpdateRow, etc.
     * <p>
     * Default implementation: table_name + "_id", unless the SQL templates define another form.
     */
    @Override
    public String createIdColumnNameFromTableName(String tableName) {
        if(tableName == null) {
            throw new IllegalArgumentException(NbBundle.getMessage(DatabasePlatform.class, "EXC_mustSpecifyANameForTable"));
        }
        // With the default pattern, a table named ORDERS gives ORDERS_id. A database whose
        // templates define id_column_name_from_table_name can change the form; {0} is replaced by
        // the table name.
        String templ = getSqlTemplates().getSql("id_column_name_from_table_name", "{0}_id");
        return MessageFormat.format(templ, tableName);
    }
    
    @Override
    public String sqlCreateTable(String schemaPlusTable, List<DBDatabaseInfo.NativeType> columnDefs, List<String> columnNames) {
        // All four checks run before any template is read. The two lists must be non-empty and of
        // equal length, because entry i of columnNames is paired with entry i of columnDefs.
        if(schemaPlusTable==null) {
            throw new IllegalArgumentException(
                    NbBundle.getMessage(AbstractDatabasePlatform.class, "MSG_Table_name_missing"));
        }
        if(columnDefs==null || columnDefs.isEmpty()) {
            throw new IllegalArgumentException(
                    NbBundle.getMessage(AbstractDatabasePlatform.class, "MSG_Column_definitions_missing"));
        }
        if(columnNames==null || columnNames.isEmpty()) {
            throw new IllegalArgumentException(
                    NbBundle.getMessage(AbstractDatabasePlatform.class, "MSG_Column_names_missing"));
        }
        if(columnDefs.size() != columnNames.size()) {
            throw new IllegalArgumentException(
                    NbBundle.getMessage(AbstractDatabasePlatform.class, "MSG_Col_Same_Length"));            
        }
        
        StringBuilder fieldDefs = new StringBuilder();
        // Builds the field list one column at a time. For names [ID, NAME] and two native types,
        // each pair fills the field template as {0}=name and {1}=that type's columnDefinition(),
        // and the pieces are joined with ", ".
        for(int i = 0; i<columnDefs.size(); i++) {
            
            if(i>0) {
                fieldDefs.append(", ");
            }
            
            String fieldTempl = getSqlTemplates().getSql("sql-create-table-generic-field");
            DBDatabaseInfo.NativeType nt = columnDefs.get(i);
            String name = columnNames.get(i);
            String fieldDef = MessageFormat.format(fieldTempl, name, nt.columnDefinition());
            fieldDefs.append(fieldDef);
        }
        
        String templ = getSqlTemplates().getSql("sql-create-table-generic");
        // The outer template gets {0}=the schema-qualified table and {1}=the joined field list.
        String sql = MessageFormat.format(templ, schemaPlusTable, fieldDefs.toString());
        
        return sql;
    }

    @Override
    public List<String> getSchemaNames() {
        // Uses a plain connection rather than the JdbcTemplate, so the ResultSet and the
        // connection are closed by hand in the finally block below.
        Connection con = null;
        ResultSet rs = null;

        try {
            con = getDataSource().getConnection();
            DatabaseMetaData meta = con.getMetaData();

            rs = meta.getSchemas();
            // Only a fetch-size hint to the driver; it does not change which schemas are returned.
            rs.setFetchSize(100);

            List<String> names = new ArrayList<>();
            while (rs.next()) {
                // TABLE_SCHEM is the schema-name column of the JDBC getSchemas result. Null values
                // are added to the list unchanged.
                String schema = rs.getString("TABLE_SCHEM");
                names.add(schema);
            }
            return names;
        }
        catch (java.sql.SQLException sqle) {
            // The SQLException is turned into an unchecked Spring DataAccessException by the
            // JdbcTemplate's translator, with a localised message.
            throw DBUtils.translate(getExceptionTranslator(), NbBundle.getMessage(DatabasePlatform.class, "EXC_errGettingTableNames"), null, sqle);
        }
        finally {
            // Failures while closing are logged at INFO and swallowed, so they never replace the
            // returned list or an exception already being thrown.
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (SQLException ex) {
                    LOG.log(Level.INFO, "Failed to close ResultSet after reading database meta data");
                }
            }
            if (con != null) {
                try {
                    con.close();
                }
                catch (SQLException ex) {
                    LOG.log(Level.INFO, "Failed to close connection after reading database meta data");
                }
            }
        }
    }

    @Override
    public List<String> getUsedSchemas() {
        // Returns a read-only view of the stored copy. setUsedSchemas must have been called first:
        // while the field is still null, Collections.unmodifiableList throws NullPointerException.
        return Collections.unmodifiableList(usedSchemas);
    }

    public void setUsedSchemas(List<String> usedSchemas) {
        // Copies the argument, so later changes to the caller's list do not reach this platform.
        this.usedSchemas = new ArrayList<>(usedSchemas);
    }

    @Override
    public String[] getTableNames(String schema) {
        // The public form reads all tables of the schema without the reader cache, so each call
        // asks the database again.
        Collection<String> names = getTableNames(schema, null, false);
        return names.toArray(new String[names.size()]);
    }

    private Collection<String> getTableNames(String schema, String table, boolean useCache) {
        // A fresh reader is made per call. It reads tables and views together, and this method
        // returns only the table part.
        DBTableInfoReader tiReader = new DBTableInfoReader(getJdbcTemplate(), getDBInfo());

        try {
            // table narrows the read to one name when not null. useCache lets the reader reuse
            // results cached for this connection URL, which clearAllCaches empties.
            tiReader.execute(schema, table, useCache);
        }
        catch (SQLException sqlex) {
            throw DBUtils.translate(getExceptionTranslator(), NbBundle.getMessage(DatabasePlatform.class, "EXC_errGettingTableNames"), null, sqlex);
        }

        return tiReader.getTables();
    }

    @Override
    public String[] getViewNames(String schema) {
        // Like getTableNames but returns the view part. It also reads without the cache.
        Collection<String> names = getViewNames(schema, null, false);
        return names.toArray(new String[names.size()]);
    }

    private Collection<String> getViewNames(String schema, String table, boolean useCache) {
        // Runs the same table-and-view read as getTableNames(schema, table, useCache) and keeps
        // getViews() instead of getTables().
        DBTableInfoReader tiReader = new DBTableInfoReader(getJdbcTemplate(), getDBInfo());

        try {
            tiReader.execute(schema, table, useCache);
        }
        catch (SQLException sqlex) {
            throw DBUtils.translate(getExceptionTranslator(), NbBundle.getMessage(DatabasePlatform.class, "EXC_errGettingTableNames"), null, sqlex);
        }

        return tiReader.getViews();
    }

    /**
     * Returns the primary key columns in key order, or an empty array when the key cannot be read
     * reliably. The caller must close rs only through this method; the finally block closes it
     * even when returning early.
     */
    protected String[] findPrimaryKeyColumnNames(DatabaseMetaData meta, String schema, String table, boolean useCache) throws SQLException {
        ResultSet rs = null;
        String pkName = null;
        Map<Short, String> colNames = new HashMap<>();
        try {
            // JDBC returns primary key rows ordered by COLUMN_NAME, not by position in the key, so
            // KEY_SEQ is stored with each column and the order is rebuilt below.
            rs = meta.getPrimaryKeys(getCatalog(), schema, table);
            rs.setFetchSize(1000);
            while (rs.next()) {
                String pk = rs.getString("PK_NAME");
                String col = rs.getString("COLUMN_NAME");
                short i = rs.getShort("KEY_SEQ");

                // The first row fixes the key name. A row with a different PK_NAME makes the whole
                // result empty. If every row has a null PK_NAME, pkName stays null and this branch
                // is taken on each row, so no comparison fails.
                if (pkName == null) {
                    pkName = pk;
                }
                else if (!pkName.equals(pk)) {
                    LOG.info("Different primary key name found - ignoring primary key information");
                    // return the same as no primary keys found.
                    return new String[0];
                }
                colNames.put(i, col);
            }

            // Rebuilds the order from KEY_SEQ, which starts at 1. For rows (NAME, 2) and (ID, 1)
            // the result is [ID, NAME].
            String[] result = new String[colNames.size()];
            for (int i = 0; i < colNames.size(); i++) {
                Short key = (short) (i + 1);
                String col = colNames.get(key);
                // A gap in the sequence gives an empty result. For KEY_SEQ values 1 and 3, the map
                // has size 2, key 2 is missing, and [] is returned.
                if (col == null) {
                    LOG.log(Level.INFO, "Failed to identify column {0} for primary key {1}", new Object[]{i, pkName});
                    return new String[0];
                }
                else
                    result[i] = col;
            }

            return result;
        }
        finally {
            if (rs != null) {
                rs.close();
            }
        }
    }

    /**
     * Adds pseudo column infos to the given columns.
     *
     * @param columnPattern Optional if not null
     */
    public void addPseudoColumnInfos(List<DBColInfo> cols, String columnPattern) {
        // Does nothing by default
    }


    /**
     * Column info builder for schema.
     * @return Always map.
     */
    public final Map<String, List<DBColInfo>> buildColumnInfosForSchema(String dbSchemaName) {
        // Passes null table and column so the reader builds column infos for every table and view
        // of the schema in one pass.
        return doBuildColumnInfosImpl(dbSchemaName, null, null);
    }


    /**
     * Column info builder for table.
     * @param tableName Non-null
     * @return The column infos of the table, or null if none were found.
     */
    @Override
    public final List<DBColInfo> buildColumnInfosForTable(String dbSchemaName, String tableName) {
        // Checked only when assertions are enabled. Without them a null table reaches the reader
        // as a whole-schema request, and the lookup below then uses a null key.
        assert tableName != null;

        Map<String, List<DBColInfo>> results = doBuildColumnInfosImpl(dbSchemaName, tableName, null);
        // Returns null when the reader produced no entry under this exact key.
        return results.get(tableName);
    }
    
    @Override
    public final DBColInfo buildColumnInfoForColumn(String dbSchemaName, String tableName, String columnName) {
        assert tableName != null;
        assert columnName != null;

        // The reader is asked for a single column, but the result is still a table-to-columns map,
        // so the column is picked out below.
        Map<String, List<DBColInfo>> results = doBuildColumnInfosImpl(dbSchemaName, tableName, columnName);
        List<DBColInfo> cols = results.get(tableName);
        if (cols != null && !cols.isEmpty()) {
            // The column is matched ignoring case, and the first match wins. The result is null if
            // the table or the column is not found.
            for (DBColInfo ci : cols) {
                if (columnName.equalsIgnoreCase(ci.getColumnName())) {
                    return ci;
                }
            }
        }
        return null;
    }


    /**
     * Column info builder implementation will return Map<tableName, cols> for
     * all cases - single table or whole schema.
     */
    protected Map<String, List<DBColInfo>> doBuildColumnInfosImpl(String dbSchemaName, String tableName, String columnName) {
        try {
            // A new reader per call. It receives this platform as well as the template and
            // database info, so subclasses that override platform methods can affect what it
            // builds.
            DBColInfoReader builder = new DBColInfoReader(this, getJdbcTemplate(), getDBInfo());
            Map<String, List<DBColInfo>> results = builder.build(dbSchemaName, tableName, columnName);
            return results;
        }
        catch (SQLException ex) {
            // Translated like the other metadata failures, so callers only see unchecked
            // DataAccessExceptions.
            throw DBUtils.translate(getExceptionTranslator(), "Building column info", null, ex);
        }
    }

    /**
     * Reads a row of the "sql-metadata-sequences" template: type, name, minimum,
     * maximum, last value and increment of a sequence.
     */
    protected static final RowMapper<DBSequenceInfo> SEQUENCE_INFO_MAPPER = (rs, row) -> new DBSequenceInfo(
            rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6));

    /**
     * Build sequence infos from the "sql-metadata-sequences" template (? the schema);
     * a database without that template has no sequences.
     *
     * @param schema Optional schema name
     */
    @Override
    public List<DBSequenceInfo> buildSequenceInfo(String schema) {
        // A database with no sequence template gets an empty list rather than an error.
        String sql = getSqlTemplates().getSql("sql-metadata-sequences");
        if (sql == null) {
            return Collections.emptyList();
        }
        // The template must take exactly one bind parameter, the schema, which may be null. Rows
        // are mapped by SEQUENCE_INFO_MAPPER, whose six string columns are read by position.
        return getJdbcTemplate().query(sql, SEQUENCE_INFO_MAPPER, schema);
    }

    /**
     * Build a named sequence info object.
     *
     * @param schema The optional name of the schema
     * @return null when the schema has no sequence of that name
     */
    @Override
    public DBSequenceInfo buildSequenceInfo(String schema, String seqName) {
        // Reloads every sequence of the schema on each call and returns the first whose name
        // matches seqName ignoring case.
        for (DBSequenceInfo info : buildSequenceInfo(schema)) {
            if (info.getSequenceName().equalsIgnoreCase(seqName)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Foreign key info builder for schema.
     * 
     * @return Map of table name to Pair< imported, exported>
     */
    protected Map<String, Pair<List<DBForeignKeyInfo>, List<DBForeignKeyInfo>>> buildForeignKeyInfosForSchema(
            String schemaName,
            boolean useCache
    ) {
        // The returned map gives, for each table, a Pair whose first list holds its imported keys
        // and whose second holds its exported keys, which is how buildTableInfosImpl unpacks it.
        DBForeignKeyInfoReader fkReader = new DBForeignKeyInfoReader(getJdbcTemplate(), getDBInfo());
        Map<String, Pair<List<DBForeignKeyInfo>, List<DBForeignKeyInfo>>> schemaFKs
                = fkReader.buildFKInfoForSchema(schemaName,useCache);
        return schemaFKs;
    }

    /**
     * Imported foreign key info builder for table.
     */
    @Override
    public List<DBForeignKeyInfo> buildImportedForeignKeyInfoForTable(String schemaName, String tableName, boolean useCache) {
        try {
            // A new reader per call. The keys are read from the reader after the build, not from a
            // return value.
            DBForeignKeyInfoReader fkReader = new DBForeignKeyInfoReader(getJdbcTemplate(), getDBInfo());
            // buildXXX() sets internals, but we need this.
            fkReader.buildImportedForeignKeyInfo(schemaName, tableName, useCache);
            List<DBForeignKeyInfo> imported = fkReader.getImportedKeys();
            return imported;
        }
        catch (SQLException ex) {
            throw DBUtils.translate(getExceptionTranslator(), "Building imported foreign key info", null, ex);
        }
    }

    /**
     * Exported foreign key info builder for table.
     */
    @Override
    public List<DBForeignKeyInfo> buildExportedForeignKeyInfoForTable(String schemaName, String tableName, boolean useCache) {
        try {
            // Same pattern as the imported-key builder, reading getExportedKeys() after the build
            // call.
            DBForeignKeyInfoReader fkReader = new DBForeignKeyInfoReader(getJdbcTemplate(), getDBInfo());
            // buildXXX() sets internals, but we need this.
            fkReader.buildExportedForeignKeyInfo(schemaName, tableName, useCache);
            List<DBForeignKeyInfo> exported = fkReader.getExportedKeys();
            return exported;
        }
        catch (SQLException ex) {
            throw DBUtils.translate(getExceptionTranslator(), "Building exported foreign key info", null, ex);
        }
    }

    protected Map<String, List<DBIndexInfo>> buildIndexInfosForSchema(String schemaName, boolean useCache) {
        // A null table name asks the reader for the indexes of every table in the schema.
        return buildIndexInfoImpl(schemaName, null, useCache);
    }

    @Override
    public List<DBIndexInfo> buildIndexInfoForTable(String schemaName, String tableName, boolean useCache) {
        Map<String, List<DBIndexInfo>> results = buildIndexInfoImpl(schemaName, tableName, useCache);
        // Returns null when the reader has no entry for the table.
        return results.get(tableName);
    }

    protected CaseInsensitiveMap<List<DBIndexInfo>> buildIndexInfoImpl(String schemaName, String tableName,
            boolean useCache) {
        try {
            // The reader's map is returned as is, so a subclass override can post-process it
            // before it is split by table.
            DBIndexInfoReader reader = new DBIndexInfoReader(getJdbcTemplate(), getDBInfo());
            return reader.build(schemaName, tableName, useCache);
        }
        catch (SQLException ex) {
            throw DBUtils.translate(getExceptionTranslator(), "Building index info", null, ex);
        }
    }

    @Override
    @Deprecated
    @SuppressWarnings("ConvertToStringSwitch")
    public Object readValue(ResultSet rs, String columnName, Class columnClass, int jdbcType) throws SQLException {
        // Text columns may be stored as LOBs or binary types, so the read path depends on the JDBC
        // type rather than the requested class. String[] is read the same way as String.
        if (columnClass == String.class || columnClass == String[].class) {
            byte[] bytes;
            switch (jdbcType) {
                case Types.BLOB:
                    // BLOB bytes are read through the LOB handler and turned into a String with
                    // the platform default charset. A SQL NULL gives null.
                    bytes = getDBInfo().getLobHandler().getBlobAsBytes(rs, columnName);
                    if (bytes == null)
                        return null;
                    return new String(bytes);

                case Types.CLOB:
                    // CLOB text is read through the LOB handler, which takes care of databases
                    // that need special CLOB access.
                    return getDBInfo().getLobHandler().getClobAsString(rs, columnName);

                case Types.BINARY:
                case Types.VARBINARY:
                case Types.LONGVARBINARY:
                    // Raw binary columns are read with getBytes and decoded with the default
                    // charset, like BLOBs.
                    bytes = rs.getBytes(columnName);
                    if (bytes == null)
                        return null;
                    return new String(bytes);

                default:
                    // Any other JDBC type is read with the driver's own String conversion.
                    return rs.getString(columnName);
            }
        }
        else if (columnClass == byte[].class) {
            // For byte[] requests, binary and LOB types, CLOB included, go through the LOB
            // handler's getBlobAsBytes. Other types use rs.getBytes.
            byte[] bytes;
            switch (jdbcType) {
                case Types.BINARY:
                case Types.VARBINARY:
                case Types.LONGVARBINARY:
                case Types.BLOB:
                case Types.CLOB:
                    bytes = getDBInfo().getLobHandler().getBlobAsBytes(rs, columnName);
                    break;

                default:
                    bytes = rs.getBytes(columnName);
                    break;
            }

            return bytes;
        }
        else if (columnClass == Integer.class) {
            // getInt returns 0 for SQL NULL, so wasNull is checked to return null instead. The
            // Long, Float, Double and Boolean branches below follow the same rule.
            int v = rs.getInt(columnName);
            return rs.wasNull() ? null : v;
        }
        else if (columnClass == Long.class) {
            long v = rs.getLong(columnName);
            return rs.wasNull() ? null : v;
        }
        else if (columnClass == Float.class) {
            float v = rs.getFloat(columnName);
            return rs.wasNull() ? null : v;
        }
        else if (columnClass == Double.class) {
            double v = rs.getDouble(columnName);
            return rs.wasNull() ? null : v;
        }
        else if (columnClass == Boolean.class) {
            boolean v = rs.getBoolean(columnName);
            return rs.wasNull() ? null : v;
        }
        else if (columnClass == Date.class) {
            // Date here is java.util.Date. rs.getDate returns a java.sql.Date, which is a
            // subclass, so the result fits the requested class.
            return rs.getDate(columnName);
        }
        else if (columnClass == Timestamp.class) {
            return rs.getTimestamp(columnName);
        }


        // Other classes fall back to the driver's getObject after a warning, so the returned type
        // is whatever the driver chooses.
        LOG.log(Level.WARNING, "Unsupported data type: {0}. Value returned may not be correct", columnClass);

        return rs.getObject(columnName);
    }


    // ---------------------=    DDL (for jChemSchema) ==----------------------

    /**
     * Executes each non-empty DDL statement.
     *
     * @see #executeDDL(java.lang.String, boolean)
     */
    @Override
    public final void executeDDL(String[] sql, boolean log) {
        // A null array fails at once with NullPointerException naming sql.
        Preconditions.checkNotNull(sql,"sql");

        for(String s : sql) {
            // Null and empty entries are skipped. This lets arrays from template getters that may
            // hold nulls, such as sqlCreateIJCConnectCustomItemsTable, be passed in directly.
            if(Strings.isNullOrEmpty(s)) {
                continue;
            }
            // Each entry goes through the single-string form, so one entry may itself hold several
            // statements separated by semicolons.
            executeDDL(s,log);
        }
    }
    
    @Override
    public final void executeDDL(String sql, boolean log) {
        Preconditions.checkNotNull(sql,"sql");
        JdbcTemplate jt = getJdbcTemplate();

        // Splitting on ";" lets one string carry a script. For "A; B;" the pieces are "A" and "
        // B", because String.split drops trailing empty strings.
        String[] sqls = sql.split(";");
        for(String s : sqls) {
            // Pieces of only whitespace, such as those between two semicolons, are skipped so no
            // empty statement reaches the driver.
            if(s.trim().isEmpty()) {
                continue;
            }
            // Statements run one at a time, in order. If one fails, jt.execute throws a
            // DataAccessException and the remaining pieces are not run.
            jt.execute(s);
        }
    }

    /**
     * @return the statements to update IJC_VIEWS: drop the id, drop the unique
     * constraint and add the primary key.
     */
    @Override
    public String[] sqlUpdateIJCViewsTable() {
        // Run in this order by executeDDL(String[]): the id is dropped, then the unique
        // constraint, then the primary key is added.
        return new String[]{
            getSqlTemplates().getSql("sql-drop-ijc_views-id"),
            getSqlTemplates().getSql("sql-drop-ijc_views-uq"),
            getSqlTemplates().getSql("sql-add-ijc_views-pk") 
        };
    }
    
    @Override
    public String[] sqlCreateSecurityTables() {
        // The order matters when run through executeDDL(String[]): both tables are created before
        // the index and before the foreign key that joins them.
        return new String[] {
            getSqlTemplates().getSql("sql-create-table-ijc-security-users"),
            getSqlTemplates().getSql("sql-create-table-ijc-security-authorities"),
            getSqlTemplates().getSql("sql-add-index-ix-ijc-security-auth-username"),
            getSqlTemplates().getSql("sql-add-constraint-fk-authorities-users")};       
    }

    @Override
    public String[] sqlCreateSecurityTablesExternalConstraints() {
        // Kept apart from sqlCreateSecurityTables. It uses the same template as
        // sqlCreateIJCSecurityAuthoritiesAuthoritiesFK.
        return new String[] {
            getSqlTemplates().getSql("sql-add-constraint-fk-ijc-security-auths-auths")};
    }

    /**
     * @return the SQL for selecting all columns from IJC_SCHEMA table.
     */
    @Override
    public String sqlSelectFromIjcSchema() {
        String sql = getSqlTemplates().getSql("sql-select-from-ijc-schema");
        return sql;
    }
    
    @Override
    public String sqlSelectFromIjcSchemaByType() {
        // The template chooses how rows are filtered by type; this class only supplies the key.
        String sql = getSqlTemplates().getSql("sql-select-from-ijc-schema-by-type");
        return sql;
    }
    
    /**
     * @return the SQL for selecting all columns from IJC_CUSTOM_ITEMS table.
     */
    @Override
    public String sqlSelectFromIjcCustomItems() {
        String sql = getSqlTemplates().getSql("sql-select-from-ijc-custom-items");
        return sql;
    }
    
    /**
     * @return the SQL for selecting all columns from IJC_ITEM_INFO table.
     */
    @Override
    public String sqlSelectFromIjcItemInfo() {
        String sql = getSqlTemplates().getSql("sql-select-from-ijc-item-info");
        return sql;
    }

    /**
     * @return the SQL for selecting all columns from IJC_SECURITY_INFO table.
     */
    @Override
    public String sqlSelectFromIjcSecurityInfo() {
        String sql = getSqlTemplates().getSql("sql-select-from-ijc-security-info");
        return sql;
    }

    /**
     * @return the SQL for selecting all columns from IJC_ITEM_USER table for one user.
     */
    @Override
    public String sqlSelectFromIjcItemUserByUser() {
        // Same table as sqlSelectFromIjcItemUser, using a separate template whose key names a
        // per-user filter.
        String sql = getSqlTemplates().getSql("sql-select-from-ijc-item-user-by-user");
        return sql;
    }

    /**
     * @return the SQL for selecting all columns from IJC_ITEM_USER table.
     */
    @Override
    public String sqlSelectFromIjcItemUser() {
        String sql = getSqlTemplates().getSql("sql-select-from-ijc-item-user");
        return sql;
    }
    
    /**
     * @return the SQL for selecting used authorities
     */
    @Override
    public String sqlSelectFromIjcAuthorities()
    {
        return getSqlTemplates().getSql("sql-select-from-ijc-authorities");
    }
    
    /**
     * @return sql for retrieving the current DBSchema version.
     */
    @Override
    public String sqlGetDBSchemaVersion() {
        String sql = getSqlTemplates().getSql("sql-get-dbschema-version");
        return sql;
    }

    /**
     * @param insert an insert or update statement is desired.
     * @return a sql string to update the version of the dbschema.
     */
    @Override
    public String sqlSetDBSchemaVersion(boolean insert) {
        // insert picks the statement that adds the version row; false picks the one that updates
        // an existing row.
        String sql = getSqlTemplates().getSql(insert  ? "sql-insert-dbschema-version" :"sql-set-dbschema-version" );
        return sql;
    }    
    
    /**
     * Get a database-specific upgrade command
     * @param version Target version number.
     * @param key Command key.
     */
    @Override
    public String sqlUpgradeCommand(String version, String key) {
        // The template key is built from both arguments. For version "6.0" and key "alter", the
        // key read is "upgrade-6.0-alter".
        return getSqlTemplates().getSql("upgrade-" + version + "-" + key);
    }
    
   
    /**
     * @return the BaseSql required to create the IJC_Schema table.
     */
    @Override
    public String sqlCreateIJCSchemaTable() {
        String sql = getSqlTemplates().getSql("sql-create-table-ijc-schema");
        return sql;
    }


    /**
     * @return the BaseSql required to create the IJC_ITEM_INFO table.
     */
    @Override
    public String sqlCreateIJCItemInfoTable() {
        String sql = getSqlTemplates().getSql("sql-create-table-ijc-item-info");
        return sql;
    }
    

    /**
     * @return the BaseSql required to create the IJC_VIEWS table.
     */
    @Override
    @Deprecated
    public String sqlCreateIJCViewsTable() {
        String sql = getSqlTemplates().getSql("sql-create-table-ijc-views");
        return sql;
    }

    /**
     * @return the BaseSql required to create a fake IJC_VIEWS table.
     */
    @Override
    public String sqlCreateFakeIJCViewsTable() {
        // Uses the template for the fake IJC_VIEWS table, which is separate from the deprecated
        // sqlCreateIJCViewsTable template.
        return getSqlTemplates().getSql("sql-create-table-fake-ijc-views");
    }
    
    /**
     * @return the BaseSql required to create the custom items table.
     */
    @Override
    @Deprecated
    public String sqlCreateIJCGenericsTable() {
        String sql = getSqlTemplates().getSql("sql-create-table-ijc-other-items");
        return sql;
    }

    /**
     * @inheritDoc
     */
    @Override
    public String sqlCreateIJCConnectStructureMappingTable() {
        // null if the database has no template for this
        return getSqlTemplates().getSql("sql-create-table-ijc-connect-structure-mapping", null);
    }

    @Override
    public String[] sqlCreateIJCConnectCustomItemsTable() {
        // null entries if the database has no templates for these
        String createTableSql = getSqlTemplates().getSql("sql-create-table-ijc-connect-custom-items", null );
        String createIndexForTable = getSqlTemplates().getSql("sql-create-index-ijc-connect-custom-items", null);
        return new String[] { createTableSql, createIndexForTable };
    }

    @Override
    public String sqlCreateIJCApiKeysTable() {
        return getSqlTemplates().getSql("sql-create-table-ijc-api-keys");
    }


    /**
     * @return the BaseSql required to create the custom items table (5.12 version).
     */
    @Override
    public String sqlCreateIJCGenericsTableV512() {
        String sql = getSqlTemplates().getSql("sql-create-table-ijc-other-items-v512");
        return sql;
    }

    /**
     * @return the BaseSql required to create the 
     * IJC_CUSTOM_ITEMS_SHARING table, unless over-ridden.
     */
    @Override
    public String sqlCreateIJCGenericsSharingTable() {
        return getSqlTemplates().getSql("sql-create-table-ijc-other-items-sharing");
    }

    
    /**
     * @return the create table statement for IJC_USER
     */
    @Override
    public String sqlCreateIJCUserTable() {
        String sql = getSqlTemplates().getSql("sql-create-table-ijc-user");
        return sql;
    }

    
    /**
     * @return the create table statement for IJC_ITEM_USER
     */
    @Override
    public String sqlCreateIJCItemUserTable() {
        String sql = getSqlTemplates().getSql("sql-create-table-ijc-item-user");
        return sql;
    }

    
    /**
     * @return the create table statement for IJC_SECURITY_INFO
     */
    @Override
    public String sqlCreateIJCSecurityInfoTable() {
        String sql = getSqlTemplates().getSql( "sql-create-table-ijc-security-info");
        return sql;
    }

    
    /**
     * @return the SQL required to create the IJC_INVOCATION_LOG table, as an array.
     */
    @Override
    public String[] sqlCreateIJCInvocationLogTable() {
        // Wrapped in an array so callers can pass it straight to executeDDL(String[]) like the
        // other multi-statement creators.
        String[] sql = new String[] { getSqlTemplates().getSql("sql-create-table-ijc-invocation-log")};
        return sql;
    }

    
    /**
     * @return the SQL required to create the IJC_CHANGE_LOG table, as an array.
     */
    @Override
    public String[] sqlCreateIJCChangesLogTable() {
        // Single-element array, for the same reason as sqlCreateIJCInvocationLogTable.
        String[] sql = new String[] { getSqlTemplates().getSql("sql-create-table-ijc-change-log") };
        return sql;
    }

    @Override
    public String sqlCreateIJCAuthoritiesTable()
    {
        return getSqlTemplates().getSql("sql-create-table-ijc-authorities");
    }

    @Override
    public String sqlCreateIJCSchemaAuthoritiesTable()
    {
        return getSqlTemplates().getSql("sql-create-table-ijc-schema-authorities");
    }
    
    @Override
    public String sqlCreateIJCSecurityAuthoritiesAuthoritiesFK() {
        return getSqlTemplates().getSql("sql-add-constraint-fk-ijc-security-auths-auths");
    }

    /**
     * @return the BaseSql to create a table.
     */
    @Override
    public final String sqlCreateTable(String schemaPlusTable, String idColumnName, String extraCols) {
        // Table and id column are required. extraCols may be null, in which case the table gets
        // only the id column.
        if(schemaPlusTable==null) {
            throw new IllegalArgumentException(NbBundle.getMessage(DatabasePlatform.class, "EXC_mustSpecifyNameForTheTable"));
        }
        if(idColumnName==null) {
            throw new IllegalArgumentException(NbBundle.getMessage(DatabasePlatform.class, "EXC_mustSpecifyNameForTheIDColumn"));
        }

        // The extra columns are prefixed with ",\n" so they follow the id column in the template's
        // column list. Null becomes the empty string.
        String cols = extraCols == null ? "" : ",\n" + extraCols;

        String templ = getSqlTemplates().getSql("sql-create-table-stnd");
        // Template arguments are {0}=table, {1}=id column, {2}=extra columns and {3}=the primary
        // key name, which is "PK_" plus getTable() of the name parsed by
        // SchemaQualifiedName.valueOf.
        String sql = MessageFormat.format(templ, schemaPlusTable, idColumnName, cols, "PK_" + SchemaQualifiedName.valueOf(schemaPlusTable).getTable());

        return sql;
    }

    /**
     * @return The BaseSql to create a sequence, or null if there is no template.
     */
    @Override
    public String sqlCreateSequence(String schemaPlusSequenceName) {
        if(schemaPlusSequenceName == null) {
            throw new IllegalArgumentException(NbBundle.getMessage(DatabasePlatform.class, "EXC_mustSpecifyNameForTheSequence"));
        }
        
        // A database without a sequence template gets null, so callers must treat null as "no
        // sequence statement".
        String templ = getSqlTemplates().getSql("sql-create-sequence-stnd");
        if(templ==null) {
            return null;
        }
        
        return MessageFormat.format(templ, schemaPlusSequenceName);
    }

    @Override
    public String sqlRetrieveSequence(String schemPlusSequence) {
        if(schemPlusSequence==null) {
            throw new IllegalArgumentException(NbBundle.getMessage(DatabasePlatform.class, "EXC_mustSpecifyNameForTheSequence"));
        }

        // Returns null when no retrieval template exists, as sqlCreateSequence does.
        String templ = getSqlTemplates().getSql("sql-retrieve-sequence");
        if(templ==null) {
            return null;
        }
        
        return MessageFormat.format(templ, schemPlusSequence);
    }

    /**
     * Supports whereClause and updateClause.
     */
    @Override
    public String sqlUpdateRow(SchemaQualifiedName schemaPlusTable, String updateClause, String whereClause) {
        // All three arguments are required. Requiring a where clause means this method never
        // builds an update without one.
        if(schemaPlusTable==null) {
            throw new IllegalArgumentException(NbBundle.getMessage(DatabasePlatform.class, "EXC_mustSpecifyNameForTheTable"));
        }
        if(updateClause==null) {
            throw new IllegalArgumentException(NbBundle.getMessage(DatabasePlatform.class, "EXC_mustSpecifyValuesForTheUpdate"));
        }
        if(whereClause==null) {
            throw new IllegalArgumentException(NbBundle.getMessage(DatabasePlatform.class, "EXC_mustSpecifyRowsToUpdate"));
        }

        String templ = getSqlTemplates().getSql("sql-update-row");
        // Fills {0}=table, {1}=update clause and {2}=where clause. Both clauses are inserted as
        // given.
        return MessageFormat.format(templ, schemaPlusTable, updateClause, whereClause);
    }
    
    
    /**
     * @param schemaPlusTable The table to insert rows into.
     * @param columnNames The column names, must be supported by the table.
     */
    @Override
    public String sqlInsertRow(SchemaQualifiedName schemaPlusTable,List columnNames) {
        if(schemaPlusTable==null) {
            throw new IllegalArgumentException(NbBundle.getMessage(DatabasePlatform.class, "EXC_mustSpecifyNameForTheTable"));
        }
        // At least one column is needed, because the placeholder count comes from the list size.
        if(columnNames==null || columnNames.isEmpty()) {
            throw new IllegalArgumentException(NbBundle.getMessage(DatabasePlatform.class, "EXC_mustSpecifyColumnsToInsert"));
        }

        // For columns [A, B, C] the template gets {1} from DBUtils.join with "," and {2} from
        // DBUtils.repeat, which is asked for three "?" joined by ",", giving one bind placeholder
        // per column.
        String templ = getSqlTemplates().getSql("sql-insert-row");
        return MessageFormat.format(templ,
                schemaPlusTable.toString(),
                DBUtils.join(columnNames, ","),
                DBUtils.repeat("?", ",", columnNames.size()));
    }

    /**
     * @param schemaPlusTable The table to insert values into.
     * @param idColumnNames The names of the columns in the table.
     * @return Can be overridden, of the form insert into Table
     * (col1,col2, ...,colN) values (DEFAULT, ..., DEFAULT);
     */
    @Override
    public String sqlInsertRowDefaults(SchemaQualifiedName schemaPlusTable,String[] idColumnNames) {
        if(schemaPlusTable==null) {
            throw new IllegalArgumentException(NbBundle.getMessage(DatabasePlatform.class, "EXC_mustSpecifyNameForTheTable"));
        }
        // Builds the statement without a template. For columns [ID, X] on S.T the result is
        // "INSERT INTO S.T (ID,X) VALUES (DEFAULT,DEFAULT)". A null array gives empty parentheses
        // on both sides.
        StringBuilder buf = new StringBuilder();
        buf.append( "INSERT INTO " );
        buf.append( schemaPlusTable.toString() );
        buf.append( " (" );
        if(idColumnNames!=null){
            for (int i=0;i<idColumnNames.length;i++) {
                if(i>0) {
                    buf.append(",");
                }
                buf.append(idColumnNames[i]);
            }
        }
        buf.append(") VALUES (");
        if(idColumnNames!=null){
            for (int i=0;i<idColumnNames.length;i++) {
                if(i>0) {
                    buf.append(",");
                }
                buf.append("DEFAULT");
            }
        }
        buf.append(")");


        return buf.toString();
    }

    /**
     * @return DROP INDEX indexName
     */
    @Override
    public String sqlDropIndex(String schemaPlusTable, String indexName) {
        // We assume an index name is required, not a table name
        assert indexName !=null :"Index name must not be null";

        // Only the index name is written. Callers whose databases need the table in DROP INDEX
        // depend on a subclass override.
        StringBuilder buf = new StringBuilder();
        buf.append( "DROP INDEX " );
        buf.append( indexName );

        return buf.toString();
    }

    /**
     * @return the SQL to drop the column, from the "sql-drop-column" template.
     */
    @Override
    public String sqlDropColumn(String schemaPlusTable, String columnName) {
        // Both names are required before the template is read.
        if(schemaPlusTable==null) {
            throw new IllegalArgumentException(NbBundle.getMessage(DatabasePlatform.class, "EXC_mustSpecifyNameForTheTable"));
        }
        if(columnName==null) {
            throw new IllegalArgumentException(NbBundle.getMessage(DatabasePlatform.class, "EXC_mustSpecifyColumnToDrop"));
        }
        String templ = getSqlTemplates().getSql("sql-drop-column");
        return MessageFormat.format(templ, schemaPlusTable, columnName);
    }

    /**
     * @return the SQL to drop the table, from the "sql-drop-table" template.
     */
    @Override
    public String sqlDropTable(String schemaPlusTable) {
        if(schemaPlusTable==null) {
            throw new IllegalArgumentException(NbBundle.getMessage(DatabasePlatform.class, "EXC_mustSpecifyTableToDrop"));
        }
        String templ = getSqlTemplates().getSql("sql-drop-table");
        // {0} is the schema-qualified table name.
        return MessageFormat.format(templ, schemaPlusTable);
    }

    /**
     * Create a view.
     */
    @Override
    public String sqlCreateView(String schemaPlusView, String sql) {
        if(schemaPlusView==null) {
            throw new IllegalArgumentException(NbBundle.getMessage(DatabasePlatform.class, "EXC_mustSpecifyViewToCreate"));
        }
        if(sql ==null) {
            throw new IllegalArgumentException(NbBundle.getMessage(DatabasePlatform.class, "EXC_mustSpecifyViewSql"));
        }
        // Built inline without a template. The view's query text is appended unchanged after AS.
        return "CREATE VIEW " + schemaPlusView + " AS " + sql;
    }

    /**
     * Drop a view.
     */
    @Override
    public String sqlDropView(String schemaPlusView) {
        if(schemaPlusView==null) {
            throw new IllegalArgumentException(NbBundle.getMessage(DatabasePlatform.class, "EXC_mustSpecifyViewToDrop"));
        }
        // No template and no IF EXISTS, so dropping a missing view is left to the database to
        // handle.
        return "DROP VIEW " + schemaPlusView;
    }

    /**
     * Drop a sequence.
     */
    @Override
    public String sqlDropSequence(String schemaPlusSequence) {
        if(schemaPlusSequence==null) {
            throw new IllegalArgumentException(NbBundle.getMessage(DatabasePlatform.class, "EXC_mustSpecifySequenceToDrop"));
        }
        // When the database has no template, the default pattern gives, for example, "DROP
        // SEQUENCE S.SEQ1".
        String templ = getSqlTemplates().getSql("sql-drop-sequence", "DROP SEQUENCE {0}");
        return MessageFormat.format(templ, schemaPlusSequence);
    }

    /**
     * @param isNotNull true if nulls are not allowed
     * @return The SQL DDL statement to create a column. We also need the value
     * class name, since we need to write any default value accordingly
     */
    @Override
    public String sqlAddColumn(String schemaPlusTable, String colName, String colClass, String nativeType, String columnDefinition, String defaultValue, boolean isNotNull) {
        // The native type must name a known ColumnSQLType. Otherwise checkNotNull throws
        // NullPointerException with the localised message built on the next line.
        DBDatabaseInfo.ColumnSQLType colType = DBDatabaseInfo.ColumnSQLType.findByName(nativeType);
        String msg = NbBundle.getMessage(DatabasePlatform.class, "EXC_unsuppColTypeSpec", nativeType);

        Preconditions.checkNotNull(colType,msg);

        StringBuilder buf = new StringBuilder();
        buf.append( "ALTER TABLE " );
        buf.append( schemaPlusTable );
        buf.append( " ADD COLUMN " );
        buf.append( colName );
        buf.append( " " );
        buf.append( columnDefinition );

        // The default is passed through convertAndWriteVariable with the column class and SQL
        // type, so the written literal fits the column type, not just the raw string.
        if(defaultValue != null) {
            buf.append( " DEFAULT " );
            String defaultSql = getDBInfo().convertAndWriteVariable(colClass, colType, defaultValue);
            buf.append( defaultSql );
        }

        // The nullability is written both ways, adding an explicit NULL when not required, so the
        // database default for nullability is not relied on.
        if(isNotNull) {
            buf.append( " NOT NULL" );
        } else {
            buf.append( " NULL" );
        }
        
        return buf.toString();
    }

    /**
     * Create a full column definition with default values included.
     *
     * @param colClassName The column's Java class
     * @param nativeType The native type
     * @param columnDefinition The column definition for which default values
     * will be appended
     * @param defaultValue What to use as the default value
     * @param isNotNull true if this is to be a required field
     */
    @Override
    public String sqlFullColumnDefinition(String colClassName, String nativeType, String columnDefinition, String defaultValue, boolean isNotNull) {
        DBDatabaseInfo.ColumnSQLType colType = DBDatabaseInfo.ColumnSQLType.findByName(nativeType);
        String msg = NbBundle.getMessage(DatabasePlatform.class, "EXC_unsuppColTypeSpec", nativeType);
        // Unlike sqlAddColumn, an unknown native type is caught only when assertions are enabled.
        // Otherwise a null type goes on to convertAndWriteVariable.
        assert colType != null : msg;

        StringBuilder buf = new StringBuilder();
        // Builds only the column definition text without ALTER TABLE, so the result can be used
        // inside a CREATE TABLE column list. Default and NULL handling are as in sqlAddColumn.
        buf.append( columnDefinition );

        if(defaultValue != null) {
            buf.append( " DEFAULT " );
            String defaultSql = getDBInfo().convertAndWriteVariable(colClassName, colType, defaultValue);
            buf.append( defaultSql );
        }

        if(isNotNull) {
            buf.append( " NOT NULL" );
        } else {
            buf.append( " NULL" );
        }

        return buf.toString();
    }

    /**
     * @return the SQL to delete rows, from the "sql-delete-row" template.
     */
    @Override
    public String sqlDeleteRow(String schemaPlusTable, String whereClause) {
        if(schemaPlusTable==null) {
            throw new IllegalArgumentException(NbBundle.getMessage(DatabasePlatform.class, "EXC_mustSpecifyNameForTheTable"));
        }
        // A null where clause is refused. A statement that deletes every row must come from a
        // where clause that says so.
        if(whereClause==null) {
            // It's OK to delete the whole table, but must do this by intent
            throw new IllegalArgumentException(NbBundle.getMessage(DatabasePlatform.class, "EXC_mustSpecifyRowsToDelete"));
        }

        String templ = getSqlTemplates().getSql("sql-delete-row");
        return MessageFormat.format(templ, schemaPlusTable, whereClause);
    }

    /**
     * Give the new table name.
     *
     * @return the sql to alter the table name.
     */
    @Override
    public String sqlAlterTableName(String oldSchemaPlusTable, String newSchemaPlusTable) {
        String templ = getSqlTemplates().getSql("sql-rename-table");
        // {0} is the old name and {1} the new one. No null checks are made here.
        String alterSql = MessageFormat.format(templ, oldSchemaPlusTable, newSchemaPlusTable);
        return alterSql;
    }


    /**
     * @return the string to rename a column name, or null if there is no template.
     */
    @Override
    public String sqlAlterColumnName(String schemaPlusTable, String oldName, String newName, String definition) {
        String templ = getSqlTemplates().getSql( "sql-alter-name" );
        // Stays null when the database has no rename template. The template receives the table,
        // old and new names, and the full column definition.
        String alterSql = null;
        if(templ != null) {
            alterSql = MessageFormat.format(templ, schemaPlusTable, oldName, newName, definition);
        }
        return alterSql;
    }

    /**
     * @return the string for altering the size of a column.
     */
    @Override
    public String sqlAlterColumnSize(String schemaPlusTable, String columnName, String columnDefinition) {
        String templ = getSqlTemplates().getSql( "sql-alter-size" );
        // {0}=table, {1}=column, {2}=the new definition that carries the size.
        String sql = MessageFormat.format( templ, schemaPlusTable, columnName, columnDefinition );
        return sql;
    }

    /**
     * @param indexType The type of index, CLUSTER INDEX, UNIQUE, etc null if
     * not needed.
     * @param asc Whether ASC or DESC for each column listed, if null neither is
     * written
     * @return DDL statement to create an index
     */
    @Override
    public String sqlAddIndex(String indexName, String indexType, String schemaPlusTable, String[] columns, boolean[] asc) {
        // These checks run only with assertions enabled. When asc is given, it needs one entry per
        // column.
        assert schemaPlusTable != null : "Table must not be null";
        assert indexName != null : "Index name must not be null";
        assert columns != null : "Columns must not be null";
        assert columns.length > 0 : "Must specify at least one column";
        assert (asc == null) || (columns.length == asc.length) : "Number of columns and asc arrays must the same";

        StringBuilder buf = new StringBuilder();
        // For type UNIQUE, name IX, table S.T, columns [A, B] and asc [true, false], the result is
        // "CREATE UNIQUE INDEX IX ON S.T(A ASC,B DESC)". A null asc leaves out both keywords.
        buf.append("CREATE");
        if(indexType!=null){
            buf.append(" ");
            buf.append(indexType);
        }
        buf.append(" INDEX ");
        buf.append(indexName);
        buf.append(" ON ");
        buf.append(schemaPlusTable);
        buf.append("(");
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) {
                buf.append(",");
            }

            buf.append(columns[i]);

            if (asc != null) {
                if (asc[i]) {
                    buf.append(" ASC");
                } else {
                    buf.append(" DESC");
                }
            }
        }
        buf.append(")");

        return buf.toString();
    }
    
   /**
    * Add a unique constraint 
     * @param consName the constraint  name
     * @param schemaPlusTable table to add to.
     * @param columns the columns in search order.
    */
    @Override
    public String sqlAddUniqueConstraint(String consName, String schemaPlusTable, String[] columns) {
        assert schemaPlusTable != null : "Table must not be null";
        assert consName != null : "Index name must not be null";
        assert columns != null : "Columns must not be null";
        assert columns.length > 0 : "Must specify at least one column";

        // The template receives {0}=table, {1}=constraint name and {2}=the columns joined with ","
        // and no spaces.
        String templ = getSqlTemplates().getSql("sql-alter-unique");
        
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) {
                buf.append(",");
            }
            buf.append(columns[i]);
        }

        return MessageFormat.format(templ, schemaPlusTable, consName, buf.toString());
    }
    
    /**
     * @param columns the column names to pack together.
     * @return the column list in the form col1, col2, .., coln
     */
    @Override
    public String getColumnListCommaSeparated(String[] columns) {
        // Joins with ", " including a space. For [A, B] the result is "A, B". An empty array gives
        // the empty string.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
            if(i>0) {
                sb.append(", ");
            }
            sb.append(columns[i]);
        }
        return sb.toString();
    }


    /**
     * Returns DDL statement to delete a primary key constraint.
     * @return the SQL from the "sql-drop-primary" template.
     */
    @Override
    public String sqlDropPrimaryConstraint(String schemaPlusTable, String consName, String[] columns) {
        String templ = getSqlTemplates().getSql( "sql-drop-primary" );
        // The template receives the table, the constraint name and the column list from
        // getColumnListCommaSeparated. It decides which of these the database needs.
        return MessageFormat.format( templ, schemaPlusTable, consName, getColumnListCommaSeparated(columns));
    }
    
    /**
     * Returns DDL statement to delete a unique constraint.
     * @return the SQL from the "sql-drop-unique" template.
     */
    @Override
    public String sqlDropUniqueConstraint(String schemaPlusTable, String consName, String[] columns) {
        String templ = getSqlTemplates().getSql( "sql-drop-unique" );
        return MessageFormat.format( templ, schemaPlusTable, consName, getColumnListCommaSeparated(columns));
    }

    // ---------------------------------------------------------------------------------------------
    public static boolean stringArrayContains(String[] hayStack, String needle) {
        // Compares ignoring case. Null entries in hayStack never match, and a null needle throws
        // NullPointerException once hayStack has an element.
        for (String value : hayStack) {
            if (needle.equalsIgnoreCase(value))
                return true;
        }
        return false;
    }


    /**
     * @return the insert statement for the meta data for IJC_VIEWS
     */
    @Override
    @Deprecated
    public String sqlViewMetaDataInsert() {
        // Ten bind placeholders, in the column order listed.
        return "INSERT INTO IJC_VIEWS (SCHEMA_ID, DATATREE_ID, VIEW_ID, VIEW_NAME, VIEW_INDEX, IMPL_TYPE, USERNAME, VIEW_CONFIG, SHARING, VIEW_DESCRIPTION) VALUES (?,?,?,?,?,?,?,?,?,?)";
    }



    /**
     * @return the query for the next item index in IJC_SCHEMA.
     */
    @Override
    public String sqlSchemaMetaDataNextIndex() {
        // COALESCE gives 1 when there is no matching row. If the largest ITEM_INDEX is 4, the next
        // index is 5. The binds are schema, parent and generic type, in that order.
        return "SELECT COALESCE(max(ITEM_INDEX) + 1, 1) FROM IJC_SCHEMA WHERE SCHEMA_ID = ? AND PARENT_ID = ? AND GENERIC_TYPE = ?";
    }

    public String sqlViewMetaDataNextIndex() {
        // Rows with a null ITEM_INDEX are left out, so only indexed items affect the next index.
        // An item with none gets 1.
        return "SELECT COALESCE(max(ITEM_INDEX) + 1, 1) FROM IJC_CUSTOM_ITEMS WHERE SCHEMA_ID = ? AND ITEM_ID = ? AND ITEM_INDEX IS NOT NULL";
    }

    /**
     * @return the insert statement for the meta data.
     */
    @Override
    public String sqlSchemaMetaDataInsert() {
        // Seven bind placeholders, in the column order given.
        return "INSERT INTO IJC_SCHEMA (SCHEMA_ID, ITEM_ID, ITEM_INDEX, GENERIC_TYPE, IMPL_TYPE, PARENT_ID, ITEM_VALUE) VALUES (?,?,?,?,?,?,?)";
    }

    
    /**
     * @return the insert statement for custom items in 5.11
     */
    @Override
    @Deprecated
    public String sqlGenericItemInsertV511() {
        // Fifteen bind placeholders matching the fifteen columns in the list.
        return "INSERT INTO IJC_CUSTOM_ITEMS (ID, SCHEMA_ID, ITEM_ID, GENERIC_TYPE, TYPE, USERNAME, NAME, ITEM_INDEX, CREATED_BY, CREATED_ON, LAST_CHANGED_BY, LAST_CHANGED_ON, DATA, SHARING, DESCRIPTION)"
                + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }
    
    /**
     * This handles the most common SQL-99 cases.
     *
     * @param fkName A constraint name or null
     * @param onDeleteRule One of CASCADE, SET NULL, NO ACTION, SET DEFAULT
     * @param onUpdateRule One of CASCADE, SET NULL, NO ACTION, SET DEFAULT
     * @return Syntax is ALTER TABLE parentSchemaPlusTable ADD CONSTRAINT fkName
     * FOREIGN KEY (parentCols) REFERENCES dependentSchemaPlusTable (dependentCols)
     * [ON DELETE rule] [ON UPDATE rule]
     */
    @Override
    public String sqlAddForeignKey(String fkName,
            String parentSchemaPlusTable, String dependentSchemaPlusTable,
            String[] parentCols, String[] dependentCols,
            String onDeleteRule, String onUpdateRule) {
        // For name FK1, tables S.A and S.B, columns [X] and [Y], and ON DELETE CASCADE, the result
        // is "ALTER TABLE S.A ADD CONSTRAINT FK1 FOREIGN KEY (X) REFERENCES S.B (Y) ON DELETE
        // CASCADE". Null rules leave out their clauses, and a null name leaves out the CONSTRAINT
        // part.
        StringBuilder buf = new StringBuilder();

        buf.append("ALTER TABLE ");
        buf.append(parentSchemaPlusTable);
        buf.append(" ADD ");
        if(fkName!=null) {
            buf.append("CONSTRAINT ");
            buf.append(fkName);
        }
        buf.append(" FOREIGN KEY (");

        for (int i = 0; i < parentCols.length; i++) {
            if(i>0) {
                buf.append(",");
            }
            buf.append(parentCols[i]);
        }
        
        buf.append(") REFERENCES ");
        buf.append(dependentSchemaPlusTable);
        buf.append(" (");
        
        for (int j = 0; j < dependentCols.length; j++) {
            if(j>0) {
                buf.append(",");
            }
            buf.append(dependentCols[j]);
        }
        
        buf.append(")");
        if(onDeleteRule != null) {
            buf.append(" ON DELETE ");
            buf.append(onDeleteRule);
        }
        
        if(onUpdateRule != null) {
            buf.append(" ON UPDATE ");
            buf.append(onUpdateRule);
        }

        return buf.toString();
    }
    
    /**
     * Drop a foreign key Syntax is ALTER TABLE parentSchemaPlusTable DROP
     * CONSTRAINT fkName
     *
     */
    @Override
    public String sqlDropForeignKey(String schemaPlusTable, String fkName) {
        // A foreign key is dropped with the generic DROP CONSTRAINT form, so a subclass that
        // overrides sqlDropConstraint also changes this.
        return sqlDropConstraint(schemaPlusTable, fkName);
    }
    
    
    
    /**
     * @return ALTER TABLE table ALTER COLUMN column SET DEFAULT literal, or DROP DEFAULT for a null default
     */
    @Override
    public String sqlAlterColumnDefault(SchemaQualifiedName tableName, String columnName, Class<?> columnType, String columnTypeNative, String columnTypeShortName, String defaultValue, boolean setOrDropNull) {
        String alter = "ALTER TABLE " + tableName + " ALTER COLUMN " + columnName;
        // A null default means "remove the default" and skips all type handling below.
        if (defaultValue == null) {
            return alter + " DROP DEFAULT";
        }
        // The native type is normalised by fixNativeType before lookup, so the literal is written
        // in the form the column type needs.
        DBDatabaseInfo.ColumnSQLType colType = DBDatabaseInfo.ColumnSQLType.findByName(getDBInfo().fixNativeType(columnTypeNative));
        return alter + " SET DEFAULT " + getDBInfo().convertAndWriteVariable(columnType.getName(), colType, defaultValue);
    }

    /**
     * The table is given schema qualified; its second parameter is the column.
     */
    @Override
    public String sqlAlterColumnDefault(String tableSchemaName, String tableName, String columnTypeNative, String columnTypeShortName, String defaultValue, boolean setOrDropNull) {
        // The table string is parsed with SchemaQualifiedName.valueOf, and the default is always
        // written as a String-class value.
        return sqlAlterColumnDefault(SchemaQualifiedName.valueOf(tableSchemaName), tableName, String.class, columnTypeNative, columnTypeShortName, defaultValue, setOrDropNull);
    }

    /**
     * Drop a constraint.
     * @param schemaPlusTable where the drop the constraint from.
     * @param constraintName the name of the constraint.
     * @return ALTER TABLE parentSchemaPlusTable DROP CONSTRAINT constraintName
     */
    protected String sqlDropConstraint(String schemaPlusTable, String constraintName) {
        // Generic form shared by sqlDropForeignKey; it can be overridden for databases with
        // different syntax.
        return "ALTER TABLE " + schemaPlusTable + " DROP CONSTRAINT " + constraintName;
    }

    @Override
    public String getAddUserSql() {
        // Binds, in order: user name, password, enabled flag, expiry and number of days.
        return "INSERT INTO IJC_SECURITY_USERS(USERNAME, PASSWORD, ENABLED, PASSWORD_EXPIRES, PASSWORD_DAYS) VALUES (?, ?, ?, ?, ?)";
    }
    
    @Override
    public String getDeleteUserSql() {
        return "DELETE FROM IJC_SECURITY_USERS WHERE USERNAME = ?";
    }
    
    /** 
     * SQL to get the password expires column for the given username
     */
    @Override
    public String getPasswordExpiresSql() {
        return "SELECT PASSWORD_EXPIRES FROM IJC_SECURITY_USERS WHERE USERNAME = ?";
    }
    
    
    /** 
     * SQL to get the password days column for the given username
     */
    @Override
    public String getPasswordDaysSql() {
        return "SELECT PASSWORD_DAYS FROM IJC_SECURITY_USERS WHERE USERNAME = ?";
    }
    
    @Override
    public String getUpdatePasswordSql() {
        // Binds, in order: new password, expiry, days and, last, the user name.
        return "UPDATE IJC_SECURITY_USERS SET PASSWORD = ?, PASSWORD_EXPIRES = ?, PASSWORD_DAYS = ? WHERE USERNAME = ?";
    }
    
    @Override
    public String getUpdatePasswordExpiresSql() {
        // Updates only the expiry fields. The user name is the last bind.
        return "UPDATE IJC_SECURITY_USERS SET PASSWORD_EXPIRES = ?, PASSWORD_DAYS = ? WHERE USERNAME = ?";
    }
       
    @Override
    public String getSetEnabledSql() {
        return "UPDATE IJC_SECURITY_USERS SET ENABLED = ? WHERE USERNAME = ?";
    }
    
    @Override
    public String getAddAuthoritySql() {
        return "INSERT INTO IJC_SECURITY_AUTHORITIES (USERNAME, AUTHORITY) VALUES (?, ?)";
    }
    
    @Override
    public String getAddUserRoleSql() {
        // Uses a template, unlike the fixed-text authority inserts around it, so the statement can
        // differ by database.
        return getSqlTemplates().getSql( "sql-insert-into-ijc-authorities" );
    }
    
    @Override
    public String getDeleteAuthoritiesSql() {
        return "DELETE FROM IJC_SECURITY_AUTHORITIES WHERE USERNAME = ?";
    }

    /**
     * @see DatabasePlatform#buildTableInfosLazy
     */
    @Override
    public Map<String, DBTableInfo> buildTableInfos(String dbSchemaName,
            Collection<String> tablesToInit,
            LazyLoader lazyLoader,
            DFFeedback feedback
    ) {
        // HYBRID mode. With a lazyLoader, tablesToInit must not be null: canBeLazyLoaded throws
        // IllegalArgumentException on the first item that is neither an IJC_ item nor a known
        // property table.
        return buildTableInfosImpl(dbSchemaName, null, tablesToInit, LoadType.HYBRID, lazyLoader, feedback);
    }
    
    /**
     * @see DatabasePlatform#buildTableInfos
     */
    @Override
    public Map<String, DBTableInfo> buildTableInfosLazy(String dbSchemaName,
            LazyLoader lazyLoader,
            DFFeedback feedback
    ) {
        // Every item is proxied when lazyLoader is given. No schema-wide column, constraint, key
        // or index data is read in this mode.
        return buildTableInfosImpl(dbSchemaName, null, null, LoadType.LAZY, lazyLoader, feedback);
    }

    /**
     * @see DatabasePlatform#buildTableInfos
     */
    @Override
    public Map<String, DBTableInfo> buildTableInfosEager(String dbSchemaName,
            DFFeedback feedback
    ) {
        // No loader is passed, so every table and view is built in full, with schema-wide metadata
        // read once.
        return buildTableInfosImpl(dbSchemaName, null, null, LoadType.EAGER, null, feedback);
    }
    
    /**
     * @return Query for getting tables that supposedly define JChem properties.
     */
    protected String sqlGetTablesWithPropertyColumns() {
        return getSqlTemplates().getSql("sql-get-tables-with-property-columns");
    }
    
    protected Set<String> findJChemPropertyTables() {
        // The elapsed time of the query is logged at INFO through StopWatch.prettyPrint.
        StopWatch stopWatch = new StopWatch("Finding JChem property table");
        stopWatch.start();
        
        String sql = sqlGetTablesWithPropertyColumns();
        
        // The lambda is a ResultSetExtractor. It collects names into a CaseInsensitiveSet and
        // passes it to the subclass's readPropertyTables, which knows the column layout of its
        // query.
        Set<String> propertyTables = getJdbcTemplate().query(sql,
                (ResultSet rs) -> {
                    Set<String> tables = new CaseInsensitiveSet();
                    readPropertyTables(tables, rs);
                    return tables;
                });
                
        stopWatch.stop();
        LOG.info(stopWatch.prettyPrint());
    
        return propertyTables;
    }

    /**
     * @param tables This is to be added to
     */
    protected abstract void readPropertyTables(Set<String> tables, ResultSet rs) throws SQLException;
    
    // Rows of (table name, column count)
    protected void readPropertyTablesNoSchema(Set<String> tables, ResultSet rs) throws SQLException {
        // Expects rows of (table name, column count). Only rows whose count is 3 are kept, added
        // by bare table name.
        while (rs.next()) {
            int count = rs.getInt(2);
            if (count == 3) {
                String tableName = rs.getString(1);
                tables.add(tableName);
            }
        }
    }
    
    // Rows of (schema, table name, column count); schema plus table is added
    protected void readPropertyTablesWithSchema(Set<String> tables, ResultSet rs) throws SQLException {
        // Expects rows of (schema, table name, column count). Matching rows are added as schema +
        // "." + table, the form canBeLazyLoaded compares with the name from
        // SchemaQualifiedName.schemaPlusTable.
        while (rs.next()) {
            int count = rs.getInt(3);
            if (count == 3) {
                String schema = rs.getString(1);
                String tableName = rs.getString(2);
                tables.add(schema + "." + tableName);
            }
        }
    }   

    @Override
    public DBTableInfo buildTableInfo(String dbSchemaName, String tableName,
            LazyLoader lazyLoader, DFFeedback feedback) {
        String schemaPlusName = SchemaQualifiedName.schemaPlusTable(dbSchemaName, tableName);
        // HYBRID with an empty init list: when lazyLoader is not null, canBeLazyLoaded returns
        // true for this table, so a proxy is returned. A full build happens only with a null
        // loader.
        Map<String, DBTableInfo> data = buildTableInfosImpl(dbSchemaName, tableName,
                Collections.emptyList(), LoadType.HYBRID, lazyLoader, feedback);
        return data.get(schemaPlusName);
    }

    @Override
    public DBTableInfo buildTableInfoFull(String dbSchemaName, String tableName,
            LazyLoader lazyLoader, DFFeedback feedback) {
        String schemaPlusName = SchemaQualifiedName.schemaPlusTable(dbSchemaName, tableName);
        // EAGER with the table as the only init entry, so it is built in full even if a loader is
        // given.
        Map<String, DBTableInfo> data = buildTableInfosImpl(dbSchemaName, tableName,
                Collections.singletonList(schemaPlusName), LoadType.EAGER, lazyLoader, feedback);
        return data.get(schemaPlusName);
    }
    
    private Map<String, DBTableInfo> buildTableInfosImpl(String dbSchemaName,
            String tableName,
            Collection<String> tablesToInit,
            LoadType loadType,
            LazyLoader lazyLoader,
            DFFeedback feedback)
    {
        // The result maps schema-qualified names to infos for every table and view found. A
        // tableName narrows every read to that one item.
        final StopWatch clock;
        String message;
        // The two branches differ only in the log and progress text. A whole-schema build and a
        // single-item build report differently.
        if (tableName == null) {
            String buildingMessage = "Building table infos for all tables and views for schema ";
            LOG.log(Level.INFO, buildingMessage + "{0}, tablesToInit = {1}, loadType = {2}, lazyLoader = {3}",
                new Object[]{
                    dbSchemaName,
                    (tablesToInit != null) ? tablesToInit.size() : 0,
                    loadType.name(),
                    lazyLoader
                }
            );
            String schemaMessage = buildingMessage + dbSchemaName;
            clock = new StopWatch(schemaMessage);
            feedback.addMessage(DFFeedback.Type.PROGRESS_MESSAGE, schemaMessage, null);
        }
        else {           
            String fqn = SchemaQualifiedName.schemaPlusTable(dbSchemaName, tableName);
            LOG.log(Level.INFO, "Building table info for {0}, tablesToInit = {1}, loadType = {2}, lazyLoader = {3}",
                new Object[]{
                    fqn,
                    (tablesToInit != null) ? tablesToInit.size() : 0,
                    loadType.name(),
                    lazyLoader
                }
            );

            message = "Building table info for " + fqn;
            clock = new StopWatch(message);
            feedback.addMessage(DFFeedback.Type.PROGRESS_MESSAGE, message, null);
        }

        Connection con = null;
        try {
            // One connection is held for the whole build and used only for the primary key reads.
            // It is closed in the finally block.
            con = getDataSource().getConnection();
            DatabaseMetaData meta = con.getMetaData();

            // The reader caches are used only while the current thread is loading a schema or
            // filtering nodes. Other calls read fresh metadata.
            boolean useCache = isLoadingSchema() || isFilteringNodes();
            
            message = "Building table names and types";
            clock.start(message);
            feedback.addMessage(DFFeedback.Type.PROGRESS_MESSAGE, message, null);

            // Names are read first; every later step loops over these two collections.
            Collection<String> tables = getTableNames(dbSchemaName, tableName, useCache);
            Collection<String> views = getViewNames(dbSchemaName, tableName, useCache);

            clock.stop();

            // These flags choose per-item lookups. They are set only when tableName is given and
            // was actually found as a table or a view.
            final boolean isSingleTable = (tableName != null) && tables.contains(tableName);
            final boolean isSingleView = (tableName != null) && views.contains(tableName);
            
            Map<String, String> viewDefinitions;
            // View definitions are read only when there are views, which saves a metadata query
            // for schemas without any.
            if (views.isEmpty()) {
                viewDefinitions = new HashMap<>();
            } else {
                message = "Reading view definitions";
                clock.start(message);
                feedback.addMessage(DFFeedback.Type.PROGRESS_MESSAGE, message, null);
                viewDefinitions = readDatabaseViewDefinitions(
                        getCatalog(), dbSchemaName, tableName);
                clock.stop();
            }

            final Map<String, List<DBColInfo>> columnInfos;
            // Three cases, repeated for constraints, foreign keys and indexes below. LAZY gives an
            // empty map, so an item that is not lazy-loaded gets empty lists. A single item gives
            // null, which makes the loop query per table. Otherwise the whole schema is read once.
            if (loadType == LoadType.LAZY) {
                columnInfos = Collections.emptyMap();
            }
            else if (isSingleTable || isSingleView) {
                columnInfos = null;
            }
            else {
                message = "Building column infos";
                clock.start(message);
                feedback.addMessage(DFFeedback.Type.PROGRESS_MESSAGE, message, null);
                columnInfos = buildColumnInfosForSchema(dbSchemaName);
                clock.stop();
            }
            
            final Map<String, List<DBConstraintInfo>> constraintInfos;
            // Same three-way choice as for column infos, for PRIMARY KEY and UNIQUE constraints.
            if (loadType == LoadType.LAZY) {
                constraintInfos = Collections.emptyMap();
            }
            else if (isSingleTable || isSingleView) {
                constraintInfos = null;
            }
            else {
                message = "Building constraint infos";
                clock.start(message);
                feedback.addMessage(DFFeedback.Type.PROGRESS_MESSAGE, message, null);
                constraintInfos = buildConstraintInfosForSchema(dbSchemaName, useCache);
                clock.stop();
            }
            
            final Map<String, Pair<List<DBForeignKeyInfo>, List<DBForeignKeyInfo>>> foreignKeyInfos;
            // Same three-way choice. In single-item mode the map is null and no per-table call is
            // made later, so imported and exported stay null.
            if (loadType == LoadType.LAZY) {
                foreignKeyInfos = Collections.emptyMap();
            }
            else if (isSingleTable || isSingleView) {
                foreignKeyInfos = null;
            }
            else {
                message = "Building foreign key infos";
                clock.start(message);
                feedback.addMessage(DFFeedback.Type.PROGRESS_MESSAGE, message, null);
                foreignKeyInfos = buildForeignKeyInfosForSchema(dbSchemaName, useCache);
                clock.stop();
            }
            
            final Map<String, List<DBIndexInfo>> indexInfos;
            // Same three-way choice; null leads to buildIndexInfoForTable inside the loop.
            if (loadType == LoadType.LAZY) {
                indexInfos = Collections.emptyMap();
            }
            else if (isSingleTable || isSingleView) {
                indexInfos = null;
            }
            else {
                message = "Building index infos";
                clock.start(message);
                feedback.addMessage(DFFeedback.Type.PROGRESS_MESSAGE, message, null);
                indexInfos = buildIndexInfosForSchema(dbSchemaName, useCache);
                clock.stop();
            }
            
            final int tablesCount = tables.size();
            int tableIdx = 0;
            
            message = "Assembling table infos for " + tablesCount + " tables";
            clock.start(message);
            feedback.addMessage(DFFeedback.Type.PROGRESS_MESSAGE, message, null);
            // Progress becomes determinate with one step per table. It is switched again for views
            // below and back to indeterminate in finally.
            feedback.switchToDeterminate(tablesCount);
            
            Map<String, DBTableInfo> tis;
            // The result map is case-insensitive, so callers such as buildTableInfo can look up a
            // name regardless of how its case was written.
            tis = new CaseInsensitiveMap<>();

            // These watches add up time per kind of work across all tables, for the summary below.
            // Each start must be matched by a stop, because Spring's StopWatch throws if start is
            // called while a task runs.
            StopWatch columnsTimer = new StopWatch("columnsTimer");
            StopWatch foreignKeysTimer = new StopWatch("foreignKeysTimer");
            StopWatch indicesTimer = new StopWatch("indicesTimer");
            StopWatch primaryKeysTimer = new StopWatch("primaryKeysTimer");
            StopWatch constraintsTimer = new StopWatch("constraintsTimer");
            
            for (String table : tables) {
                String schemaPlusTable = SchemaQualifiedName.schemaPlusTable(dbSchemaName, table);
                
                // Spot to use lazy loading
                if (canBeLazyLoaded(tablesToInit, schemaPlusTable, table, loadType, lazyLoader)) {
                    // A lazy item has only its schema and name up front; the proxy hands the full
                    // load to lazyLoader.
                    DBTableInfoImpl impl = DBTableInfoImpl.forTableLazy(this, dbSchemaName, table);
                    DBTableInfo ti = new DBTableInfoProxy(impl, lazyLoader);
                    LOG.log(Level.INFO, "Built lazy DBTableInfo: {0}", ti);
                    tis.put(schemaPlusTable, ti);
                }
                else {
                    columnsTimer.start(table);
                    List<DBColInfo> cols;
                    // A null map means single-item mode, so the columns of this table are read
                    // now.
                    if (columnInfos == null) {
                        cols = buildColumnInfosForTable(dbSchemaName, table);
                    }
                    else {
                        cols = columnInfos.get(table);
                    }
                    // Tables missing from a prebuilt map get an empty list, so the assembled info
                    // never holds null columns.
                    if (cols == null) {
                        cols = Collections.emptyList();
                    }
                    columnsTimer.stop();

                    foreignKeysTimer.start(table);
                    List<DBForeignKeyInfo> imported = null;
                    List<DBForeignKeyInfo> exported = null;
                    // The Pair holds imported keys first and exported keys second. Tables absent
                    // from the map keep null for both.
                    if (foreignKeyInfos != null) {
                        Pair<List<DBForeignKeyInfo>, List<DBForeignKeyInfo>> infos = foreignKeyInfos.get(table);
                        if (infos != null) {
                            imported = infos.first;
                            exported = infos.second;
                        }
                    }
                    foreignKeysTimer.stop();
                    
                    indicesTimer.start(table);
                    List<DBIndexInfo> indexes;
                    if (indexInfos == null) {
                        // Per-table index read in single-item mode, reusing the cache setting.
                        indexes = buildIndexInfoForTable(dbSchemaName, table, useCache);
                    }
                    else {
                        indexes = indexInfos.get(table);
                    }
                    if (indexes == null) {
                        indexes = Collections.emptyList();
                    }
                    indicesTimer.stop();

                    primaryKeysTimer.start(table);
                    // Primary keys are always read per table over the connection opened above,
                    // whatever the load type.
                    String[] pkCols = findPrimaryKeyColumnNames(meta, dbSchemaName, table, useCache);
                    primaryKeysTimer.stop();

                    constraintsTimer.start(table);
                    List<DBConstraintInfo> constraints;
                    if (constraintInfos == null) {
                        // Per-table constraint read in single-item mode. The already built columns
                        // are passed along for subclasses that need them.
                        constraints = buildConstraintInfosForTable(dbSchemaName, table, cols, useCache);
                    }
                    else {
                        constraints = constraintInfos.get(table);
                    }
                    if (constraints == null) {
                        constraints = Collections.emptyList();
                    }
                    constraintsTimer.stop();


                    // The argument order is columns, imported keys, exported keys, constraints,
                    // indexes, an empty list and then the primary key columns.
                    DBTableInfo fullInfo = DBTableInfoImpl.forTable(this,
                            dbSchemaName,
                            table,
                            cols,
                            imported,
                            exported,
                            constraints,
                            indexes,
                            new ArrayList<>(),
                            Arrays.asList(pkCols));

                    LOG.log(Level.INFO, "Built DBTableInfo: {0}", fullInfo);
                    tis.put(SchemaQualifiedName.schemaPlusTable(dbSchemaName, table), fullInfo);
                }
                // The count before the increment is reported, so the first table reports 0 and the
                // last reports tablesCount - 1.
                feedback.progress(tableIdx++);
            }
            
            // Ends the assembly task so the same clock can start the view task; a nested start
            // would throw.
            clock.stop();

            final int viewsCount = views.size();
            int viewIdx = 0;
            
            message = "Assembling table infos for " + viewsCount + " views";
            clock.start(message);
            feedback.addMessage(DFFeedback.Type.PROGRESS_MESSAGE, message, null);
            // Resets the determinate range to the number of views; the progress count restarts
            // from 0.
            feedback.switchToDeterminate(viewsCount);
            
            for (String view : views) {
                String schemaPlusView = SchemaQualifiedName.schemaPlusTable(dbSchemaName, view);

                // Spot to use lazy loading
                if (canBeLazyLoaded(tablesToInit, schemaPlusView, view, loadType, lazyLoader)) {
                    // A lazy view keeps its definition but starts with no columns; the proxy's
                    // loader is left to fill them in.
                    String viewSql = viewDefinitions.get(view);
                    List<DBColInfo> cols = Collections.emptyList();
                    DBTableInfoImpl impl = DBTableInfoImpl.forView(this, dbSchemaName, view, viewSql, cols);
                    DBTableInfo ti = new DBTableInfoProxy(impl, lazyLoader);
                    LOG.log(Level.INFO, "Built lazy DBTableInfo for view: {0}", ti);
                    tis.put(schemaPlusView, ti);
                }
                else {
                    columnsTimer.start(view);
                    List<DBColInfo> cols;
                    if (columnInfos == null) {
                        cols = buildColumnInfosForTable(dbSchemaName, view);
                    }
                    else {
                        cols = columnInfos.get(view);
                    }
                    if (cols == null) {
                        cols = Collections.emptyList();
                    }
                    columnsTimer.stop();

                    String viewSql = viewDefinitions.get(view);
                    // A view whose definition could not be read gets the text "<undefined>" rather
                    // than null.
                    if(viewSql == null)
                        viewSql = "<undefined>";

                    DBTableInfo fullInfo = DBTableInfoImpl.forView(this, dbSchemaName, view, viewSql, cols);
                    LOG.log(Level.INFO, "Built DBTableInfo for view: {0}", fullInfo);
                    tis.put(SchemaQualifiedName.schemaPlusTable(dbSchemaName, view), fullInfo);
                }
                feedback.progress(viewIdx++);
            }
            
            clock.stop();
            
            LOG.info(clock.prettyPrint());
            // Each total is padded to five digits with the {0,number,00000} pattern, so 42 ms is
            // printed as 00042.
            LOG.log(Level.INFO, "-----------------------------------------\n"
                        + "{0}        Table column infos\n"
                        + "{1}        Table foreign key infos\n"
                        + "{2}        Table index infos\n"
                        + "{3}        Table primary key infos\n"
                        + "{4}        Table constraint infos",
                    new Object[] {
                        MessageFormat.format("{0,number,00000}", columnsTimer.getTotalTimeMillis()),
                        MessageFormat.format("{0,number,00000}", foreignKeysTimer.getTotalTimeMillis()),
                        MessageFormat.format("{0,number,00000}", indicesTimer.getTotalTimeMillis()),
                        MessageFormat.format("{0,number,00000}", primaryKeysTimer.getTotalTimeMillis()),
                        MessageFormat.format("{0,number,00000}", constraintsTimer.getTotalTimeMillis())
                    });

            // An empty progress message clears the last step's text from the feedback display.
            feedback.addMessage(DFFeedback.Type.PROGRESS_MESSAGE, "", null);
            

            return tis;
        }
        catch(SQLException e) {
            // Only SQLExceptions from the primary key reads and view definitions reach here. They
            // are translated with a localised message.
            throw DBUtils.translate(getExceptionTranslator(),
                    NbBundle.getMessage(AbstractDatabasePlatform.class, "EXC_FailedDBInfoBuilding"), null, e);
        }
        finally {
            // The feedback is reset even when the build fails, so a progress display is not left
            // in determinate mode.
            feedback.switchToIndeterminate();

            if (con != null) {
                try {
                    con.close();
                }
                catch (SQLException e) {
                    LOG.log(Level.WARNING, "Failed to close connection", e);
                }
            }
        }
    }
    
    private boolean canBeLazyLoaded(Collection<String> tablesToInit,
            String tableOrViewFqn,
            String tableOrView,
            LoadType loadType,
            LazyLoader lazyLoader)
    {
        // Without a loader nothing can be proxied, so every mode falls back to a full build.
        if (lazyLoader == null) {
            return false;
        }

        // The order of the checks matters: the load type is tested before any name rule, so LAZY
        // and EAGER ignore tablesToInit.
        if (loadType == LoadType.LAZY) {
            return true;
        }
        
        if (loadType == LoadType.EAGER) {
            return false;
        }
        
        // HYBRID rules. Tables and views whose bare name starts with IJC_ (case-sensitive) are
        // always proxied.
        if (tableOrView.startsWith("IJC_")) {
            return true;
        }

        // Reads the field, not the getter, so property tables are recognised only after
        // buildJChemPropertyTableNames or getJChemPropertyTableNames has run. Until then the set
        // is empty.
        if (jchemPropertyTableNames.contains(tableOrViewFqn)) {
            return true;
        }
        
        // Only reached for HYBRID items not caught by the rules above. Here a null init list is an
        // error rather than "load nothing".
        if (tablesToInit == null) {
            throw new IllegalArgumentException("tablesToInit parameter can not be null");
        }
        
        // Items named in tablesToInit, compared ignoring case by schema-qualified name, are built
        // in full; all others are proxied. For tablesToInit [S.ORDERS], S.ORDERS is built and
        // S.ITEMS is proxied.
        return !Utils.containsIgnoreCase(tablesToInit, tableOrViewFqn);
    }
    
    protected Map<String, String> readDatabaseViewDefinitions(String catalog, String dbSchemaName, String viewName) throws SQLException {
        // Returns view name to definition text. viewName may be null to read every view of the
        // schema.
        DBViewReader viewReader = new DBViewReader(getJdbcTemplate(), getDBInfo());
        return viewReader.build(getCatalog(), dbSchemaName, viewName);
    }

    /**
     * Build constraint info.  Only PRIMARY KEY and UNIQUE type.
     */
    protected Map<String, List<DBConstraintInfo>> buildConstraintInfosForSchema(String dbSchemaName, boolean useCache) {
        // Only PRIMARY KEY and UNIQUE constraints are read; foreign keys come from the separate
        // foreign-key reader.
        DBConstraintInfoReader builder = new DBConstraintInfoReader(getJdbcTemplate(), getDBInfo());
        // Pulling only PRIMARY KEY and UNIQUE constraints from the database
        Set<DBConstraintInfo.Type> types = Sets.newHashSet(
                new DBConstraintInfo.Type[]{DBConstraintInfo.Type.P, DBConstraintInfo.Type.U});
        Map<String, List<DBConstraintInfo>> results = builder.build(dbSchemaName, null, types, useCache);
        return results;
    }

    /**
     * Build constraint infos.  Pass cols in case implementation 
     * wants to process.  Don't build foreign key constraint 
     * info, since it is already built.
     */
    @Override
    public List<DBConstraintInfo> buildConstraintInfosForTable(String dbSchemaName, 
    		String tableName, 
    		List<DBColInfo> collsInTable, 
    		boolean useCache) {
        DBConstraintInfoReader builder = new DBConstraintInfoReader(getJdbcTemplate(), getDBInfo());
        Set<DBConstraintInfo.Type> types = Sets.newHashSet(new DBConstraintInfo.Type[]{DBConstraintInfo.Type.P, DBConstraintInfo.Type.U});
        Map<String, List<DBConstraintInfo>> results = builder.build(dbSchemaName, tableName, types, useCache);
        // A table without matching constraints gets an empty list, never null.
        return (results.containsKey(tableName)) ? results.get(tableName) : Collections.<DBConstraintInfo>emptyList();
    }

    @Override
    public void checkSchemaExistence(String schemaId) throws SchemaDoesNotExistException {
        int count = 0;        
        // The template must take two bind parameters. Both receive schemaId.
        String sql = getSqlTemplates().getSql( "sql-check-schema-existence");
        Object[] parameters = new Object[] {schemaId, schemaId};     //need to give param for dual check
        LOG.log(Level.INFO, "checking for the schema existence: {0}", schemaId);      
        try {
            // Any DataAccessException, for example from a missing metadata table, is reported as
            // the tables-missing case with its own message.
            count = getJdbcTemplate().queryForObject(sql, parameters, Integer.class);
        } catch (DataAccessException ex ) {
            LOG.log(Level.INFO, "Table or database is missing for: {0}", schemaId);
            throw new SchemaDoesNotExistException(NbBundle.getMessage(AbstractDatabasePlatform.class, "MSG_SchemaTablesMissingErr")); 
        }
        
        if (count == 0 ) {        //means value of schema is not present
            LOG.log(Level.INFO, "Record is missing for: {0}", schemaId);
            throw new SchemaDoesNotExistException(NbBundle.getMessage(AbstractDatabasePlatform.class, "MSG_SchemaRowMissingErr")); 
        }
    }

    @Override
    public String sqlDataColumn() {
        return "DATA"; // (default)
    }
 
    @Override
    public String getInClause(int numItems) {
        // Subclasses may override this to limit or reshape IN lists; the base form is kept in a
        // static method so tests can call it directly.
        return getInClauseDefaultImpl(numItems);
    }

    @VisibleForTesting
    protected static String getInClauseDefaultImpl(int numItems) {
        // numItems must be at least 1, else IllegalArgumentException. One item gives "= ?" and
        // three give "IN (?, ?, ?)".
        Preconditions.checkArgument(numItems > 0);
        
        if (numItems == 1) {
            return "= ?";
        }
        else {
            return "IN (" + Strings.repeat("?, ", numItems - 1) + "?)";
        }
    }

    @Override
    public String sqlDeleteSharing() {
        // Binds: schema id, then custom item id. It removes every sharing row of that item.
        return "delete from IJC_CUSTOM_ITEMS_SHARING where "
                + "SCHEMA_ID = ? and "
                + "CUSTOM_ITEM_ID = ?";
    }    

    @Override
    public String sqlInsertSharing() {
        // Binds, in order: schema id, custom item id, authority and privilege.
        return "insert into IJC_CUSTOM_ITEMS_SHARING"
                + " (SCHEMA_ID, CUSTOM_ITEM_ID, AUTHORITY, PRIV) VALUES (?, ?, ?, ?)";
    }
    
    @Override
    public String sqlQueryForCustomItemSharing() {    
        // Returns authority and privilege pairs for one item. Binds are the schema id and then the
        // custom item id.
        return "SELECT authority, priv FROM IJC_CUSTOM_ITEMS_SHARING WHERE"
                + " schema_id = ? AND custom_item_id = ?";
    }
    
    private SQLExceptionTranslator getExceptionTranslator() {
        // Uses the JdbcTemplate's own translator, so errors from hand-written JDBC code are turned
        // into the same exception types as errors from template calls.
        return getJdbcTemplate().getExceptionTranslator();
    }

    @Override
    public String sqlUpdatePasswordColumn(int size) {
        // The new size fills {0} of the template, which holds the rest of the ALTER statement.
        String templ = getSqlTemplates().getSql( "sql-update-password-length-ijc-security-users" );
        return MessageFormat.format(templ, size);
    }
    
    @Override
    public String sqlUpdateIJCSecurityUsersAddPasswordExpires() {
        // Template-only getter; the two column additions for password expiry data come as separate
        // statements.
        return getSqlTemplates().getSql("sql-update-ijc-security-users-add-password-expires");
    }
    
    @Override
    public String sqlUpdateIJCSecurityUsersAddPasswordDays() {
        return getSqlTemplates().getSql("sql-update-ijc-security-users-add-password-days");
    }
    
}

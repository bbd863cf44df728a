package com.im.commons.db.datasource;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.im.commons.db.DBType;
import com.im.commons.db.impl.Log4Jdbc4Setup;
import com.im.commons.util.EDTChecker;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.logging.Level;

import javax.sql.DataSource;

import net.jcip.annotations.GuardedBy;

import org.apache.commons.dbcp2.ConnectionFactory;
import org.apache.commons.dbcp2.PoolableConnection;
import org.apache.commons.dbcp2.PoolableConnectionFactory;
import org.apache.commons.dbcp2.PoolingDataSource;
import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.openide.util.NbBundle;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * An implementation of {@link javax.sql.DataSource} backed by Apache commons
 * POOL. The pool's connection factory refers to this data source through a weak reference.
 */
public abstract class BaseDataSource extends DriverManagerDataSource {

    

    private static final String CUSTOM_POOL_PREFIX = "custom.connection.pool.";

    private static final String MAX_TOTAL = CUSTOM_POOL_PREFIX + "maxTotal";
    private static final String BLOCK_WHEN_EXHAUSTED = CUSTOM_POOL_PREFIX + "blockWhenExhausted";
    private static final String MAX_WAIT = CUSTOM_POOL_PREFIX + "maxWait";
    private static final String MAX_IDLE = CUSTOM_POOL_PREFIX + "maxIdle";
    private static final String MIN_IDLE = CUSTOM_POOL_PREFIX + "minIdle";
    private static final String TEST_ON_BORROW = CUSTOM_POOL_PREFIX + "testOnBorrow";
    private static final String TEST_ON_RETURN = CUSTOM_POOL_PREFIX + "testOnReturn";
    private static final String TIME_BETWEEN_EVICTION_RUNS = CUSTOM_POOL_PREFIX + "timeBetweenEvictionRunsMillis";
    private static final String NUM_TEST_PER_EVICTION_RUN = CUSTOM_POOL_PREFIX + "numTestsPerEvictionRun";
    private static final String MIN_EVICTABLE_TIME_MILLIS = CUSTOM_POOL_PREFIX + "minEvictableIdleTimeMillis";
    private static final String TEST_WHEN_IDLE = CUSTOM_POOL_PREFIX + "testWhileIdle";
    private static final String SOFT_MIN_EVICTABLE_TIME_MILLIS = CUSTOM_POOL_PREFIX + "softMinEvictableIdleTimeMillis";
    private static final String LIFO = CUSTOM_POOL_PREFIX + "lifo";
    private static final int MIN_IDLE_DEFAULT = 0;

    private Properties schemaProperties;
    
    private String schema;
    private String catalog;
    
    /** 
     * Driver class name as last set.
     */
    private String driverClassName;
    
    /** 
     * DBType information, needed for connection.
     */
    private DBType dbType;

    /**
     * Pooling DataSource that connections are taken from.
     */
    @GuardedBy("this") private DataSource poolingDelegate;
    
    /**
     * Pool backing {@link #poolingDelegate}.
     */
    @GuardedBy("this") private ObjectPool<? extends Connection> connectionPool;
    
    /** 
     * Parameters for {@link #connectionPool}.
     * @see #getConnectionPoolConfig()
     */
    private GenericObjectPoolConfig connectionPoolConfig;

    /**
     * Connections handed out from the current pool.
     */
    @GuardedBy("this") private Collection<BdsDelegatingConnection> connections = new ArrayList<BdsDelegatingConnection>();

    /**
     * Current URL of the DB we are connected to.
     */
    @GuardedBy("this") private String currentUrl;
    
    /**
     * Connection properties used for the the active connection pool.
     */
    @GuardedBy("this") private Properties lastConnectionProps;
    
    /**
     * Set while the pool's connection factory opens a new physical connection.
     */
    private final ThreadLocal<Boolean> getConnectionFromSuperClass = new ThreadLocal<Boolean>();

    /**
     * Cache the connection for the current thread.
     */
    private final ThreadLocal<Reference<BdsDelegatingConnection>> threadCache = new ThreadLocal<Reference<BdsDelegatingConnection>>();
    
    /**
     * Flag to prepare connections for jchem_core_pkg.
     */
    private boolean prepareConnectionForCartridge = false;

    /**
     * Gives access to BaseDataSourceLogging
     */
    private final Supplier<BaseDataSourceLogging> bdsLogging = Suppliers.memoize(() -> new BaseDataSourceLogging(this));

    
    /**
     * Sets whether new connections are prepared for the DB cartridge.
     * @param prepareConnectionForCartridge 
     */
    public void setPrepareConnectionForCartridge(boolean prepareConnectionForCartridge) {
        this.prepareConnectionForCartridge = prepareConnectionForCartridge;
    }
    
    /**
     * Pool parameters will only be loaded from the connectionProperties on the first call.
     * @return parameters of a new commons-dbcp pool to be created.
     */
    @VisibleForTesting
    public GenericObjectPoolConfig getConnectionPoolConfig() {
        if (connectionPoolConfig == null) {
            TypedProperties props = new TypedProperties(getConnectionProperties());

            connectionPoolConfig = new GenericObjectPoolConfig();
            connectionPoolConfig.setMaxTotal(props.getInt(MAX_TOTAL, 6));
            connectionPoolConfig.setBlockWhenExhausted(props.getBool(BLOCK_WHEN_EXHAUSTED, true));
            connectionPoolConfig.setMaxWaitMillis(props.getInt(MAX_WAIT, 120000));
            connectionPoolConfig.setMaxIdle(props.getInt(MAX_IDLE, 5));
            connectionPoolConfig.setMinIdle(props.getInt(MIN_IDLE, MIN_IDLE_DEFAULT));
            connectionPoolConfig.setTestOnBorrow(props.getBool(TEST_ON_BORROW, true));
            connectionPoolConfig.setTestOnReturn(props.getBool(TEST_ON_RETURN, true));
            connectionPoolConfig.setTimeBetweenEvictionRunsMillis(props.getInt(TIME_BETWEEN_EVICTION_RUNS, 30000));
            connectionPoolConfig.setNumTestsPerEvictionRun(props.getInt(NUM_TEST_PER_EVICTION_RUN, 2));
            connectionPoolConfig.setMinEvictableIdleTimeMillis(props.getInt(MIN_EVICTABLE_TIME_MILLIS, 120000));
            connectionPoolConfig.setTestWhileIdle(props.getBool(TEST_WHEN_IDLE, true));
            connectionPoolConfig.setSoftMinEvictableIdleTimeMillis(props.getInt(SOFT_MIN_EVICTABLE_TIME_MILLIS, -1));
            connectionPoolConfig.setLifo(props.getBool(LIFO, true));
            getLogging().log( connectionPoolConfig);
            
            final String configURL = "https://docs.vendor.example/display/docs/Editing+Schema+Connection+Settings";

            deprecatedPropertyCheck( props, CUSTOM_POOL_PREFIX + "maxActive", configURL);
            deprecatedPropertyCheck( props, CUSTOM_POOL_PREFIX + "whenExhaustedAction", configURL);
            
        }
        

        return connectionPoolConfig;       
    }
    private void deprecatedPropertyCheck(TypedProperties props, String propName, String URL){
        if(props.get( propName, null)!=null){
            String errorMsg = String.format(NbBundle.getMessage( BaseDataSource.class, "BDS.DeprecatedProperty"), propName, URL);
            getLogging().severe( errorMsg);
            throw new RuntimeException( errorMsg );
        }
    }
    
    @Override
    public String toString() {
        return "BDS@" + System.identityHashCode(this) 
            + '['
            + "url='" + getUrl() + '\''
            + ", username='" + getUsername() + '\''
            + ", schema='" + getSchema() + '\''
            + ", driver='" + getDriverClassName()
            + "']";
    }

    /**
     * Should be called when the connection becomes useless, especially before program exit.
     * 
     * @throws SQLException in case of undetermined problems during close.
     */
    public void close() throws SQLException {
        flushConnections(true);
    }
    
    private void flushConnections(boolean throwExceptions) throws SQLException {
        synchronized (this) {
            if(poolingDelegate == null) {
                return;
            }
        }
        try {
            getLogging().finer( "Closing DB pool: {0}", getUrl());
            logConnectionPoolInfo("");
            getLogging().finer("Active connection list follows:");
            final Collection<BdsDelegatingConnection> connectionsLocal;
            final ObjectPool<? extends Connection> connectionPoolLocal;
            synchronized (this) {
                getLogging().log( Level.FINER, connections );
                connectionsLocal = connections;
                connectionPoolLocal = connectionPool;
                poolingDelegate = null;
                connections = new ArrayList<BdsDelegatingConnection>();
                connectionPool = null;
                
                threadCache.remove();
            }
            connectionPoolLocal.close();
            for (Connection c : connectionsLocal) {
                c.close();
            }
        } catch (Exception ex) {
            if (throwExceptions && ex instanceof SQLException) {
                throw (SQLException) ex;
            } 
            getLogging().log( Level.INFO, "Flushing connection failed", ex);
        }
    }
    
     /**
     * DB protocol-dependent properties
     * @param schemaProperties the schemaProperties to set
     */
    public void setSchemaProperties(Properties schemaProperties) {
        this.schemaProperties = schemaProperties;
    }

    public Properties getSchemaProperties() {
        return schemaProperties;
    }
    
    /**
     * Makes a safe copy, so the original cannot be modified.
     * @return copy of the custom property SET
     */
    @Override
    public Properties getConnectionProperties() {        
        Properties props = new Properties();    
        Properties connectionProperties =  super.getConnectionProperties();
        if (connectionProperties != null) {
            props.putAll(connectionProperties);
        }
        return props;
    }

    /**
     * Subset of <code>props</code> that is suitable for initializing actual DB connections:
     * pool properties and "database." properties except "database.password".
     * @param props  original properties
     * @return  new Properties object containing connection properties only
     * @see #getPassword() 
     */
    public final Properties filterConnectionProperties(Properties props) {
        Properties result = new Properties();
        for (String key : props.stringPropertyNames()) {
            if (isConnectionProperty(key)) {
                result.put(key, props.getProperty(key));
            }
        }
        return result;
    }

    protected boolean isConnectionProperty(String key) {   
        // JDBC connection properties start with database.
        return key.startsWith(CUSTOM_POOL_PREFIX) || 
             key.startsWith("database.") && !"database.password".equals(key);             
    }

    /**
     * @return URL the current pool was opened with
     */
    public synchronized String getConnectionUrl() {
        return currentUrl;
    }
    
    /**
     * @return schema name
     */
    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getCatalog() {
        return catalog;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    /**
     * Invoke only while holding intrinsic lock of {@code this}
     * @param url  DB URL
     * @param props  JDBC connection properties
     * @return  new instance of connection pool
     */
    @VisibleForTesting
    protected DataSource createDelegateWithConnectionPool(String url, Properties props) {
        Preconditions.checkState(Thread.holdsLock(this), "must keep intrinsic lock of `this`");

        getLogging().info("Creating DB pool: {0}", url);
        connections = new ArrayList<BdsDelegatingConnection>();
        
        PoolableConnectionFactory conFactory = new PoolableConnectionFactory(new WeakConnectionFactory(this, url, props), null);

        conFactory.setDefaultReadOnly(false);
        conFactory.setDefaultAutoCommit(true);

        connectionPool = new GenericObjectPool<PoolableConnection>(conFactory, getConnectionPoolConfig());
        conFactory.setPool((GenericObjectPool<PoolableConnection>) connectionPool);
        return new PoolingDataSource<PoolableConnection>((GenericObjectPool<PoolableConnection>) connectionPool);


    }

    /**
     * Obscure passwords to avoid logging or printing to console.
     * @param key  JDBC connection property
     * @param value  property's value, eventually user password.
     * @return  value of the property if the property is not "password" or obscured password otherwise.
     */
    @VisibleForTesting
    public static String obscurePassword(String key, String value){
        return "password".equalsIgnoreCase(key) ? "***" : value;
    }
    
    /**
     * Wires up connection pool on {@link #getConnection()} call.
     * Connections are cached per thread, since a DB connection should not
     * be used in multiple threads.
     */
    private synchronized Connection doGetConnection(String url, Properties newConnectionProps) throws SQLException {
        if (poolingDelegate != null) {
            boolean differentConnection = false;
            if (currentUrl != null && !currentUrl.equals(url)) {                
                getLogging().severe( "Incompatible change of connection URL on open DataSource. "
                     + "Opened with ''{0}'', now opening with ''{1}''", currentUrl, url);
                differentConnection = true;
            }
            
            checkConnectionPropertiesEqualAndReport(lastConnectionProps, newConnectionProps);
            
            if (differentConnection) {
                flushConnections(false);
            }
        }
        if (poolingDelegate == null) {
            this.currentUrl = url;
            this.lastConnectionProps = (Properties)newConnectionProps.clone();
            
            poolingDelegate = createDelegateWithConnectionPool(url, newConnectionProps);
        }

        Reference<BdsDelegatingConnection> currentThreadRef = threadCache.get();
        BdsDelegatingConnection c = null;
        if (currentThreadRef != null) {
            c = currentThreadRef.get();
                     
        } 
        
        try {
            if (c != null && c.isClosed()) {
                c = null;
            }
            if (c == null) {
                c = BdsDelegatingConnection.create(this, poolingDelegate.getConnection(), connectionPool);
                if (!c.isClosed()) {
                    connections.add(c);
                }
                getLogging().finer("Allocated new connection from pool: {0}", c);
                getLogging().log( Level.FINEST, "  allocation stack trace follows", new Throwable());                
            } else {
                getLogging().finer( "Reusing connection: {0}, referenceCount = {1}",
                        c, c.getReferenceCount());
            }
            Preconditions.checkNotNull(c, "Always must have connection here.");
            Preconditions.checkState(!c.isClosed(), "Always must have open connection here.");
            return c;
        } catch (NoSuchElementException ex) {
            throw new SQLException(ex.getMessage(), ex);
        } finally {
            getLogging().fine( "numActive: {0}", connectionPool.getNumActive());
            getLogging().fine( "numIdle: {0}", connectionPool.getNumIdle());
            if (c == null) {
                getLogging().severe( "No connections available");
                getLogging().info("Connection: {0}", connections);
                threadCache.remove();                
            } else {
                c.incrementReferenceCount();
                threadCache.set(new WeakReference<BdsDelegatingConnection>(c));
            }
        }
    }

    private void checkConnectionPropertiesEqualAndReport(Properties lastProps, Properties newProps) {
        boolean propertiesAreTheSame = (lastProps == newProps) || lastProps == null || lastProps.equals(newProps);
        if (!propertiesAreTheSame) {
            getLogging().severe( "Incompatible change of connection properties on open DataSource."
                    + "Dumping changed properties");
            List<String> addedKeys = Lists.newArrayList(Maps.fromProperties(newProps).keySet());
            addedKeys.removeAll(lastProps.keySet());
            getLogging().logProperties( newProps, addedKeys, "Added");
            
            List<String> removedKeys = Lists.newArrayList(Maps.fromProperties(lastProps).keySet());
            removedKeys.removeAll(newProps.keySet());
            getLogging().logProperties( lastProps, removedKeys, "Removed");
            
            List<String> lastPropsKeys = Lists.newArrayList(Maps.fromProperties(lastProps).keySet());
            for (String key : lastPropsKeys) {
                if (newProps.containsKey(key) && !newProps.getProperty(key).equals(lastProps.getProperty(key))) {
                    getLogging().severe("Changed: {0} = {1}", key, obscurePassword(key, newProps.getProperty(key)));
                }
            }    
        }
    }
    
    /**
     * @return number of active connections in the pool
     */
    public synchronized int getNumActive() {
        return this.connectionPool == null ? 0 : this.connectionPool.getNumActive();
    }
    
    /**
     * @return maximal number of connections allowed
     */
    public synchronized int getPoolSize() {
        if (this.connectionPool == null) {
            return getConnectionPoolConfig().getMaxTotal();
        }
        final GenericObjectPool gop = (GenericObjectPool)this.connectionPool;
        return gop.getMaxTotal();
    }
    
    void connectionClosed(BdsDelegatingConnection conn) {
        synchronized (this) {
            if (conn.isOwningPool(connectionPool)) {
                connections.remove(conn);
                threadCache.remove();                
            }
        }
    }

    /**
     * Prepare connection for further use of any DB cartridge 
     * @param con connection of concern
     */
    private void prepareConnectionForCartridge(Connection con) {
        Statement stmt = null;
        try {
            stmt = con.createStatement();
            stmt.execute("call jchem_core_pkg.init()");
            getLogging().finer( "Called jchem_core_pkg.init() on connection {0}", con);
        } catch (SQLException e) {
            getLogging().log( Level.INFO, "Failed to init connection for cartridge", e);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    getLogging().log( Level.FINER, "Problem with statement closing", e);
                }
            }
        }
    }
    
    /**
     * Prepare a newly opened connection.
     * @param con connection
     */
    protected void prepareNewConnection(Connection con) {
        if (prepareConnectionForCartridge) {
            prepareConnectionForCartridge(con);
        }
    }
    
    @Override
    protected Connection getConnectionFromDriverManager(String url, Properties props) throws SQLException {
        
        EDTChecker.getDefault().checkNotInEDT();
        
        if (Boolean.TRUE.equals(getConnectionFromSuperClass.get())) {
            // called from the pool's connection factory: open a physical connection
            // through DriverManagerDataSource
            Connection con = super.getConnectionFromDriverManager(url, props);
            getLogging().fine( "Got new connection: {0}", con);
            prepareNewConnection(con);
            alterConnection(con);
            return con;
        } else {      
            getLogging().finer("Getting connection...");
            try {
                logConnectionPoolInfo("Before: ");
                return doGetConnection(url, props);
            } finally {
                logConnectionPoolInfo("After: ");
            }
        }
    }

    private synchronized void logConnectionPoolInfo(String msgPrefix) {
        if (poolingDelegate != null) {
            getLogging().fine( msgPrefix + "Active connections: {0}, idle: {1}", 
                    connectionPool.getNumActive(), connectionPool.getNumIdle());
        }
    }
    
    /**
     * Also keeps the driver class name locally for {@link #getDriverClassName()}.
     */
    @Override
    public void setDriverClassName(String driverClassName) {
        super.setDriverClassName(driverClassName);
        this.driverClassName = driverClassName;
    }
    
    /**
     * @return driver class name as last set
     */
    public String getDriverClassName() {
        return driverClassName;
    }
    
    @Override
    public BaseDataSource clone() {
        // the no-arg constructor of a subclass may be non-public

        BaseDataSource copy;
        try {

            final Constructor<?> c = this.getClass().getDeclaredConstructor();
            c.setAccessible(true);
            copy = (BaseDataSource) c.newInstance();
            
        }catch (IllegalAccessException | IllegalArgumentException | InstantiationException | NoSuchMethodException | SecurityException | InvocationTargetException ex) {
            throw new RuntimeException(ex);
        }
        
        copy.setConnectionProperties((Properties) getConnectionProperties().clone());
        copy.setDriverClassName(getDriverClassName());
        copy.setUrl(getUrl()); 
        copy.setUsername(getUsername());
        copy.setPassword(getPassword());
        copy.setSchema(getSchema());
        copy.setCatalog(getCatalog());
        copy.setSchemaProperties(schemaProperties == null ? null : (Properties) schemaProperties.clone());
        copy.setDbType(getDbType());
        copy.setPrepareConnectionForCartridge(prepareConnectionForCartridge);
        return copy;
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return false;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return null;
    }

    public DBType getDbType() {
        return dbType;
    }

    /**
     * Sets the database type for the given BaseDataSource object.
     * 
     * @param dbType - Database type.
     */
    public void setDbType(DBType dbType) {
        this.dbType = dbType;
    }
    
    /**
     * Throws the original SQLException so the caller can handle it.
     * 
     * @return A boolean value which indicates whether a connection can be obtained or not.
     * @throws SQLException - If the connection failed.
     * @see #canGetConnection()
     * @throws IllegalArgumentException - If the BaseDataSource object has no URL. 
     */
    public boolean canGetConnectionReportingException() throws SQLException, IllegalArgumentException {
        if (this.getUrl() == null) {
            throw new IllegalArgumentException("BaseDataSource has an invalid URL!");
        }
        
        Connection conn;        
        boolean excThrown;        
        BaseDataSource bds = clone();
        
        excThrown = false;
        try {            
            conn = bds.getConnection();
            conn.close();
            
            return true;
        } catch (SQLException sqle) {
            excThrown = true;
            getLogging().log( Level.INFO, "Problem during BDS closing", 
                    sqle);
            throw sqle;
        } finally {
            try {
                bds.close();
            } catch (SQLException sqle) {
                getLogging().log( Level.INFO, "Problem during connection closing", 
                        sqle);
                if (!excThrown) {
                    throw sqle;
                }
            }
        }
    }
    
    /**
     * Checks whether a connection can be obtained with a copy of this data source.
     * SQLExceptions and an invalid BaseDataSource object are logged and reported as false.
     *
     * @return A boolean value which indicates whether a connection can be
     * obtained or not.
     */
    public boolean canGetConnection() {
        try {
            return this.canGetConnectionReportingException();
        } catch (SQLException e) {
            getLogging().log( Level.FINE, 
                    "Unsuccessful connection obtaining the SQLException, check the URL, username, password or the host", 
                    e);
            return false;
        } catch (IllegalArgumentException e) {
            getLogging().log( Level.FINE, 
                "Unsuccessful connection, invalid BaseDataSource object", e);
            return false;
        }
    }
    
    
    private void alterConnection(Connection con){
        boolean userNameEQschemaName = false;
        if(getUsername() != null && getSchema() != null){
            userNameEQschemaName = getUsername().equalsIgnoreCase(getSchema());
        }

        if(!userNameEQschemaName){
            // set the default schema if schema != username for Oracle
            if(dbType == DBType.ORACLE){
                Statement stmt = null;
                try{
                    getLogging().fine( "Changing the current default schema to {0}", getSchema());
                    stmt = con.createStatement();        
                    stmt.executeUpdate("ALTER SESSION SET current_schema=" + getSchema());
                }catch(SQLException ex){
                    getLogging().log( Level.INFO, 
                    "Failed to alter the current default schema to " + getSchema(), ex);
                }finally{
                    if(stmt != null){
                        try {
                            stmt.close();
                        } catch (SQLException ex) {
                            getLogging().log( Level.INFO, "Failed to close connection", ex);                       
                        }
                    }                        
                }
            }
        }
    }
    
    /**
     * For convenience.
     * @return {@link BaseDataSourceLogging} for the current BDS
     */
    final BaseDataSourceLogging getLogging() {
        return bdsLogging.get();
    }

    static final class WeakConnectionFactory extends WeakReference<BaseDataSource> implements ConnectionFactory {

        private final String url;

        private final Properties props;

        WeakConnectionFactory(BaseDataSource bds, String url, Properties props) {
            super(bds);
            this.url = Preconditions.checkNotNull( url, "url");
            this.props = Preconditions.checkNotNull( props, "props");
        }

        @Override
        public Connection createConnection() throws SQLException {
             BaseDataSource bds = get();
             if (bds == null) {
                 throw new SQLException( "Won't create connection for GCed BaseDataSource");
             }
             try {
                bds.getConnectionFromSuperClass.set(true);
                Connection c = bds.getConnectionFromDriverManager(
                       Log4Jdbc4Setup.getInstance().setupLoggingFor(url), props
                );
                bds.getLogging().info( "JDBC connection for {0}: {1}", url, c);
                bds.logConnectionPoolInfo("WeakConnectionFactory: ");
                return c;
            } finally {
                bds.getConnectionFromSuperClass.remove();
            }            
        }


    }
}

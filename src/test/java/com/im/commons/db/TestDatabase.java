/*
 * Describes the three databases the tests run on, each with a DBType, driver class, default URL
 * and schema, and builds a BaseDataSource for any of them. The constructor resolves URL and schema
 * once, while dataSource resolves user and password again on every call.
 */
package com.im.commons.db;

import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.db.datasource.DefaultBaseDataSource;

import java.util.Properties;

/**
 * The databases the tests run on. Settings come from system properties
 * ({@code test.postgresql.url}, ...) or the environment ({@code TEST_POSTGRESQL_URL}, ...).
 */
public enum TestDatabase {

    POSTGRESQL(DBType.POSTGRESQL, "org.postgresql.Driver", "jdbc:postgresql://localhost:5432/dbtest", "public"),
    MARIADB(DBType.MYSQL, "org.mariadb.jdbc.Driver",
            "jdbc:mysql://localhost:3306/dbtest?permitMysqlScheme&useCatalogTerm=Schema", "dbtest"),
    DERBY(DBType.DERBY, "org.apache.derby.iapi.jdbc.AutoloadedDriver", "jdbc:derby:memory:dbtest;create=true", "DBTEST");

    public final DBType type;
    public final String driver;
    public final String url;
    public final String schema;

    TestDatabase(DBType type, String driver, String url, String schema) {
        this.type = type;
        this.driver = driver;
        // Resolved once when the enum is initialized, so setting a url or schema property
        // afterwards has no effect.
        this.url = setting("url", url);
        this.schema = setting("schema", schema);
    }

    private String setting(String key, String defaultValue) {
        // Lookup order is system property, then environment variable, then default; for POSTGRESQL
        // and key url that is test.postgresql.url, then TEST_POSTGRESQL_URL, then the given
        // default.
        String value = System.getProperty("test." + name().toLowerCase() + "." + key);
        if (value == null) {
            value = System.getenv("TEST_" + name() + "_" + key.toUpperCase());
        }
        return value == null ? defaultValue : value;
    }

    public BaseDataSource dataSource(Properties connectionProperties) {
        BaseDataSource ds = new DefaultBaseDataSource();
        ds.setDriverClassName(driver);
        ds.setUrl(url);
        // User and password both default to dbtest when neither property nor variable is set.
        ds.setUsername(setting("user", "dbtest"));
        ds.setPassword(setting("password", "dbtest"));
        ds.setSchema(schema);
        ds.setDbType(type);
        ds.setConnectionProperties(connectionProperties);
        return ds;
    }

    public BaseDataSource dataSource() {
        return dataSource(new Properties());
    }
}

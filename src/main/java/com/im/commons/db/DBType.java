package com.im.commons.db;

import com.google.common.base.Preconditions;

import org.openide.util.NbBundle;

public enum DBType {

    DERBY("derby", "TITLE_Derby", 128, 128, 128, 1000),
    ORACLE("oracle", "TITLE_Oracle", 30, 30, 30, 1000),
    MYSQL("mysql", "TITLE_MySql", 64, 64, 64, 1000),
    SQLSERVER("sqlserver", "TITLE_SQLServer", 128, 128, 128, 1000),
    POSTGRESQL("postgresql", "TITLE_PostgreSQL", 63, 63, 63, 1000),;

    private final String jdbcId;
    private final String displayNameKey;
    private final int maxTableNameLength;
    private final int maxColumnNameLength;
    private final int maxIndexNameLength;
    private final int preferedFetchSize;

    private DBType(String jdbcId, String displayNameKey, int maxTableNameLength, int maxColumnNameLength, int maxIndexNameLength, int preferedFetchSize) {
        Preconditions.checkNotNull(jdbcId, "jdbcId");
        Preconditions.checkNotNull(displayNameKey, "displayNameKey");
        this.jdbcId = jdbcId;
        this.displayNameKey = displayNameKey;
        this.maxTableNameLength = maxTableNameLength;
        this.maxColumnNameLength = maxColumnNameLength;
        this.maxIndexNameLength = maxIndexNameLength;
        this.preferedFetchSize = preferedFetchSize;
    }

    /**
     * JDBC identifier. For example, PostgreSQL is "postgresql".
     *
     * @return JDBC identifier. Never <code>null</code>
     */
    public String getType() {
        return jdbcId;
    }

    /**
     * User-readable name of the database suitable for UI. The name is
     * localized.
     *
     * @return user-readable name.
     */
    public String getDisplayName() {
        return NbBundle.getMessage(DBType.class, displayNameKey);
    }

    /**
     * The maximum allowable length for the database artifact (for example table
     * name) in the database. If length is longer than this name should be
     * truncated.
     *
     * @return maximum allowable length of a database artifact name
     */
    public int getMaxTableNameLength() {
        return maxTableNameLength;
    }

    /**
     *
     * @return the maxColumnNameLength
     */
    public int getMaxColumnNameLength() {
        return maxColumnNameLength;
    }

    /**
     *
     * @return the maxIndexNameLength
     */
    public int getMaxIndexNameLength() {
        return maxIndexNameLength;
    }

    /**
     * Preferred JDBC fetch size for query results.
     *
     * @return Desired JDBC fetch size.
     */
    public int getPreferedFetchSize() {
        return preferedFetchSize;
    }

}

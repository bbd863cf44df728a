package com.im.commons.db;

import com.im.commons.db.datasource.BaseDataSource;

public interface DatabasePlatformFactory {

    /**
     * @param jdbcProductName the database product name as reported by {@code DatabaseMetaData.getDatabaseProductName()}
     * @param jdbcProductVersion the database product version as reported by {@code DatabaseMetaData.getDatabaseProductVersion()}
     * @return true only if this platform is compatible with the passed <code>jdbcProductName</code> and the passed <code>jdbcProductVersion</code>.
     */
    public boolean supports(String jdbcProductName, String jdbcProductVersion);

    public DatabasePlatform create(BaseDataSource baseDS);
}

/*
 * Registered under the Databases/derby lookup path; creates a Derby platform for a data source
 * whose URL it recognizes.
 */
package com.im.commons.db.impl;

import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.DatabasePlatformFactory;
import com.im.commons.db.datasource.BaseDataSource;

import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = DatabasePlatformFactory.class, path = "Databases/derby")
public final class DerbyDatabasePlatformFactory implements DatabasePlatformFactory {

    @Override
    public boolean supports(String driverClassName, String url) {
        // Only the URL decides, case-sensitively; a null URL or one starting JDBC:DERBY: is
        // refused.
        return url != null && url.startsWith("jdbc:derby:");
    }

    @Override
    public DatabasePlatform create(BaseDataSource baseDS) {
        return new DerbyDatabasePlatform(baseDS);
    }
}

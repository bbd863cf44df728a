package com.im.commons.db.impl;

import com.beldetia.spi.ijc.db.SqlTemplatesProvider;
import com.beldetia.spi.ijc.db.SqlTemplatesSupport;

import java.io.IOException;
import java.util.Map;

import org.openide.util.lookup.ServiceProvider;

/**
 * This class retrieves the template properties of PostgreSQL that are defined
 * in the sql-postgresql.properties file in this package.
 */
@ServiceProvider(service = SqlTemplatesProvider.class, path = "Databases/postgresql")
public final class PostgreSQLSqlTemplatesProvider extends SqlTemplatesProvider {

    private static final String RESOURCE = "sql-postgresql.properties";

    @Override
    public Map<? extends String, ? extends String> getTemplates() throws IOException {
        return SqlTemplatesSupport.fromProperties(PostgreSQLSqlTemplatesProvider.class, RESOURCE);
    }
}

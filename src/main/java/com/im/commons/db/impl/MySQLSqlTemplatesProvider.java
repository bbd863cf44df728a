package com.im.commons.db.impl;

import com.beldetia.spi.ijc.db.SqlTemplatesProvider;
import com.beldetia.spi.ijc.db.SqlTemplatesSupport;

import java.io.IOException;
import java.util.Map;

import org.openide.util.lookup.ServiceProvider;

/**
 * This class retrieves the template properties of MySQL that are defined
 * in the sql-mysql.properties file in this package.
 */
@ServiceProvider(service = SqlTemplatesProvider.class, path = "Databases/mysql")
public final class MySQLSqlTemplatesProvider extends SqlTemplatesProvider {

    private static final String RESOURCE = "sql-mysql.properties";

    @Override
    public Map<? extends String, ? extends String> getTemplates() throws IOException {
        return SqlTemplatesSupport.fromProperties(MySQLSqlTemplatesProvider.class, RESOURCE);
    }
}

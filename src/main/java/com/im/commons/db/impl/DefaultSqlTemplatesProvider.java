package com.im.commons.db.impl;

import com.beldetia.spi.ijc.db.SqlTemplatesProvider;
import com.beldetia.spi.ijc.db.SqlTemplatesSupport;

import java.io.IOException;
import java.util.Map;

import org.openide.util.lookup.ServiceProvider;

/**
 * This class retrieves the template properties that are defined in the
 * sql-default.properties file in this package.
 */
@ServiceProvider(service = SqlTemplatesProvider.class)
public final class DefaultSqlTemplatesProvider extends SqlTemplatesProvider {

    private static final String RESOURCE = "sql-default.properties";

    @Override
    public Map<? extends String, ? extends String> getTemplates() throws IOException {
        return SqlTemplatesSupport.fromProperties(DefaultSqlTemplatesProvider.class, RESOURCE);
    }
}

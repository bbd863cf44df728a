package com.im.commons.db.impl;

import com.beldetia.spi.ijc.db.SqlTemplatesProvider;
import com.beldetia.spi.ijc.db.SqlTemplatesSupport;

import java.io.IOException;
import java.util.Map;

import org.openide.util.lookup.ServiceProvider;

/**
 * This class retrieves the template properties of Derby that are defined
 * in the sql-derby.properties file in this package.
 */
@ServiceProvider(service = SqlTemplatesProvider.class, path = "Databases/derby")
public final class DerbySqlTemplatesProvider extends SqlTemplatesProvider {

    private static final String RESOURCE = "sql-derby.properties";

    @Override
    public Map<? extends String, ? extends String> getTemplates() throws IOException {
        return SqlTemplatesSupport.fromProperties(DerbySqlTemplatesProvider.class, RESOURCE);
    }
}

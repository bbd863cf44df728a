package com.beldetia.spi.ijc.db;

import java.io.IOException;
import java.util.Map;

/**
 * Gives SQL templates by key. Registered in a database's lookup, or in the
 * default lookup for the templates that serve every database.
 */
public abstract class SqlTemplatesProvider {

    protected SqlTemplatesProvider() {
    }

    public abstract Map<? extends String, ? extends String> getTemplates() throws IOException;
}

package com.beldetia.api.ijc.db;

import com.beldetia.spi.ijc.db.SqlTemplatesProvider;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SQL templates of one database: those of its own
 * {@link SqlTemplatesProvider}s over the default ones.
 */
public final class SqlTemplates {

    private static final Map<DbHandle, SqlTemplates> TEMPLATES = new ConcurrentHashMap<>();

    private final Map<String, String> templates;

    private SqlTemplates(Map<String, String> templates) {
        this.templates = templates;
    }

    public static SqlTemplates get(DbHandle handle) {
        return TEMPLATES.computeIfAbsent(handle, h -> {
            // the database's own providers come first in its lookup: put them last
            List<SqlTemplatesProvider> providers = new ArrayList<>(
                    DbLookup.getLookup(h).lookupAll(SqlTemplatesProvider.class));
            Collections.reverse(providers);
            Map<String, String> map = new HashMap<>();
            try {
                for (SqlTemplatesProvider provider : providers) {
                    map.putAll(provider.getTemplates());
                }
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
            return new SqlTemplates(map);
        });
    }

    /**
     * @return the template, or null if there is none
     */
    public String getSql(String key) {
        return templates.get(key);
    }

    public String getSql(String key, String defaultValue) {
        return templates.getOrDefault(key, defaultValue);
    }
}

package com.beldetia.api.ijc.db;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ProxyLookup;

/**
 * The services of one database: those registered under the path
 * {@code Databases/<type>} (for example with
 * {@code @ServiceProvider(service = ..., path = "Databases/postgresql")}),
 * then the default ones.
 */
public final class DbLookup {

    private static final Map<DbHandle, Lookup> LOOKUPS = new ConcurrentHashMap<>();

    private DbLookup() {
    }

    public static Lookup getLookup(DbHandle handle) {
        return LOOKUPS.computeIfAbsent(handle,
                h -> new ProxyLookup(Lookups.forPath("Databases/" + h.getType()), Lookup.getDefault()));
    }
}

package com.im.commons.base;

import java.util.HashMap;
import java.util.Map;

/**
 * Properties of the work the current thread runs, such as the flags of
 * {@code AbstractDatabasePlatform.getLoadingSchemaContext()}.
 */
public final class ThreadContext {

    private static final ThreadLocal<ThreadContext> CURRENT = ThreadLocal.withInitial(() -> new ThreadContext(new HashMap<>()));

    private final Map<Object, Object> properties;

    private ThreadContext(Map<Object, Object> properties) {
        this.properties = properties;
    }

    public static ThreadContext getCurrent() {
        return CURRENT.get();
    }

    public Object getProperty(Object key) {
        return properties.get(key);
    }

    /**
     * Runs the work with the given properties added to the current context.
     */
    public static void runWith(Map<?, ?> properties, Runnable work) {
        ThreadContext outer = CURRENT.get();
        Map<Object, Object> merged = new HashMap<>(outer.properties);
        merged.putAll(properties);
        CURRENT.set(new ThreadContext(merged));
        try {
            work.run();
        } finally {
            CURRENT.set(outer);
        }
    }
}

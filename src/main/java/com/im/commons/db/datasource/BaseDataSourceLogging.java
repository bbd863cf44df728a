/*
 * Sends a BaseDataSource's log messages to one java.util.logging logger named after
 * BaseDataSource. Every message is prefixed with the data source's identity hash, so output from
 * several instances sharing that logger can be told apart. The level helpers pass their parameters
 * as format arguments, so messages use {0}-style placeholders.
 */
package com.im.commons.db.datasource;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

/**
 * Logging of a {@link BaseDataSource}; messages are prefixed by the data source.
 */
final class BaseDataSourceLogging {

    private static final Logger LOG = Logger.getLogger(BaseDataSource.class.getName());

    private final BaseDataSource bds;

    BaseDataSourceLogging(BaseDataSource bds) {
        this.bds = bds;
    }

    private String prefix() {
        // identityHashCode keeps the prefix fixed for an instance whatever BaseDataSource's own
        // hashCode does.
        return "BDS@" + System.identityHashCode(bds) + ": ";
    }

    void log(GenericObjectPoolConfig config) {
        LOG.log(Level.FINE, prefix() + "Pool configuration: {0}", config);
    }

    void log(Level level, Object object) {
        LOG.log(level, prefix() + "{0}", object);
    }

    void log(Level level, String message, Throwable thrown) {
        LOG.log(level, prefix() + message, thrown);
    }

    void severe(String message, Object... params) {
        LOG.log(Level.SEVERE, prefix() + message, params);
    }

    void info(String message, Object... params) {
        LOG.log(Level.INFO, prefix() + message, params);
    }

    void fine(String message, Object... params) {
        LOG.log(Level.FINE, prefix() + message, params);
    }

    void finer(String message, Object... params) {
        LOG.log(Level.FINER, prefix() + message, params);
    }

    void logProperties(Properties props, List<String> keys, String label) {
        for (String key : keys) {
            // Each key is logged at SEVERE with its value first passed through obscurePassword; a
            // key missing from props passes null as the value.
            severe(label + ": {0} = {1}", key, BaseDataSource.obscurePassword(key, props.getProperty(key)));
        }
    }
}

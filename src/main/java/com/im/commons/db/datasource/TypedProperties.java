/*
 * Wraps a Properties object and reads string, int and boolean values, using the given default only
 * when the key is absent.
 */
package com.im.commons.db.datasource;

import java.util.Properties;

/**
 * Reads typed values from properties, with defaults for missing keys.
 */
final class TypedProperties {

    private final Properties props;

    TypedProperties(Properties props) {
        this.props = props;
    }

    String get(String key, String defaultValue) {
        return props.getProperty(key, defaultValue);
    }

    int getInt(String key, int defaultValue) {
        String value = props.getProperty(key);
        // A present value is trimmed, so " 8 " gives 8; text that is not a number throws
        // NumberFormatException instead of using the default.
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    boolean getBool(String key, boolean defaultValue) {
        String value = props.getProperty(key);
        // parseBoolean gives true only for "true" in any case, so "yes" reads as false.
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }
}

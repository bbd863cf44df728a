/*
 * Loads a properties resource, found relative to the given class, into an immutable string map so
 * a SqlTemplatesProvider can serve its templates from a file.
 */
package com.beldetia.spi.ijc.db;

import com.google.common.collect.Maps;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

public final class SqlTemplatesSupport {

    private SqlTemplatesSupport() {
    }

    /**
     * Reads the templates of a properties resource beside the class.
     */
    public static Map<String, String> fromProperties(Class<?> clazz, String resource) throws IOException {
        Properties props = new Properties();
        try (InputStream in = clazz.getResourceAsStream(resource)) {
            if (in == null) {
                // getResourceAsStream gives null for a missing resource, so this turns it into an
                // IOException that names the resource.
                throw new FileNotFoundException(resource);
            }
            props.load(in);
        }
        return Maps.fromProperties(props);
    }
}

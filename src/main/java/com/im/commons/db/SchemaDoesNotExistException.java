package com.im.commons.db;

/**
 * A schema doesn't exist exception. This is thrown when a schema looked up
 * for tables, sequences or anything else doesn't exist.
 */
public class SchemaDoesNotExistException extends RuntimeException {

    public SchemaDoesNotExistException(String message) {
        super(message);
    }
}

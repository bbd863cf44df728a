package com.im.commons.db;

/**
 * Thrown when a part of the database layer cannot be set up.
 */
public class InitializationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InitializationException(String message) {
        super(message);
    }

    public InitializationException(String message, Throwable cause) {
        super(message, cause);
    }
}

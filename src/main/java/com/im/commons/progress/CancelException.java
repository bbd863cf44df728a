package com.im.commons.progress;

/**
 * Thrown when a task stops because it was cancelled.
 */
public class CancelException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CancelException(String message) {
        super(message);
    }
}

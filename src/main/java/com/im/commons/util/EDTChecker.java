/*
 * Logs a warning with a stack trace, taken from a fresh exception, when code runs on the AWT event
 * dispatch thread; one shared instance serves all callers.
 */
package com.im.commons.util;

import java.awt.EventQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reports work that must not run in the event dispatch thread.
 */
public class EDTChecker {

    private static final Logger LOG = Logger.getLogger(EDTChecker.class.getName());

    private static final EDTChecker DEFAULT = new EDTChecker();

    public static EDTChecker getDefault() {
        return DEFAULT;
    }

    public void checkNotInEDT() {
        if (EventQueue.isDispatchThread()) {
            LOG.log(Level.WARNING, "Called in the event dispatch thread", new IllegalStateException());
        }
    }
}

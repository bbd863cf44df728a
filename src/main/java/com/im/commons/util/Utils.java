/*
 * Tests whether a collection of strings holds a value, ignoring case; a null element matches only
 * a null value, and an empty collection gives false.
 */
package com.im.commons.util;

import java.util.Collection;

public final class Utils {

    private Utils() {
    }

    public static boolean containsIgnoreCase(Collection<String> strings, String value) {
        for (String s : strings) {
            if (s == null ? value == null : s.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }
}

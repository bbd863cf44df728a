package com.im.commons.util;

import java.util.Comparator;
import java.util.TreeMap;

/**
 * Map whose String keys are compared ignoring case; a null key is allowed.
 */
public class CaseInsensitiveMap<V> extends TreeMap<String, V> {

    private static final long serialVersionUID = 1L;

    public CaseInsensitiveMap() {
        super(Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER));
    }
}

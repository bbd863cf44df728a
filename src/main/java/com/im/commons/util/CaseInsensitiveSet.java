/*
 * Keeps strings in case-insensitive order, so "Abc" and "ABC" are one element, and a null element
 * sorts first.
 */
package com.im.commons.util;

import java.util.Comparator;
import java.util.TreeSet;

/**
 * Set of Strings compared ignoring case.
 */
public class CaseInsensitiveSet extends TreeSet<String> {

    private static final long serialVersionUID = 1L;

    public CaseInsensitiveSet() {
        super(Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER));
    }
}

/*
 * Shared string constants: a versioned implementation prefix, a database version key built by
 * appending to that prefix, and a set of generic type names.
 */
package com.im.commons.db;

public class DBCommonConstants {

    /**
     * DATABASE_VERSION is derived from this prefix when the class is initialised, so changing the
     * prefix also changes that key.
     */
    public static final String IJC_IMPL_PREFIX = "IJC_Default_Implementation_v1_";
    public static final String DATABASE_VERSION = IJC_IMPL_PREFIX + "DatabaseVersion";

    /**
     * Unlike the other type names, which are all upper case, this one is mixed case.
     */
    public static final String GENERIC_TYPE_DATABASE = "Database";
    public static final String GENERIC_TYPE_SCHEMA = "SCHEMA";
    public static final String GENERIC_TYPE_ENTITY = "ENTITY";
    public static final String GENERIC_TYPE_FIELD = "FIELD";
    public static final String GENERIC_TYPE_DATATREE = "DATATREE";
    public static final String GENERIC_TYPE_RELATIONSHIP = "RELATIONSHIP";
    public static final String GENERIC_TYPE_VIEW = "VIEW";
    public static final String GENERIC_TYPE_LIST = "LIST";
    public static final String GENERIC_TYPE_QUERY = "QUERY";
    public static final String GENERIC_TYPE_SCRIPT = "SCRIPT";
    public static final String GENERIC_TYPE_EXPORT_TEMPLATE = "EXPORT_TEMPLATE";
    public static final String GENERIC_TYPE_PYTHON_SCRIPT = "PYTHON_SCRIPT";

}

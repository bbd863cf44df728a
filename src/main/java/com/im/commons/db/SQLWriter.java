package com.im.commons.db;

import com.im.commons.db.ddl.DBDatabaseInfo;

/**
 * Interface, which is responsible for print jdbc value in database specific
 * way.
 *
 */
public interface SQLWriter {

    /**
     * Write value to a string, which can be used later in ddl sql command.
     * 
     * @param value value to write to sql
     * @param colType class type of column
     * @return string containing value specific to the class type
     */
    String writeValueToSQL(Object value, DBDatabaseInfo.ColumnSQLType colType);

    /**
     * Writes column placeholder for {@link java.sql.PreparedStatement}.
     * 
     * @param colType class type of column
     * @return place holder in string
     */
    String writePlaceholderToSQL(DBDatabaseInfo.ColumnSQLType colType);

    /**
     * Writes single values to sql.
     */
    public static interface SQLValueWriter {
        /**
         * Writes object value to sql.
         * @param value value to write
         * @return sql representation of the value
         */
        String writeValueToSQL(Object value);
    }

    /**
     * Interface saying that the writer also writes placeholders for a create statements
     */
    public static interface SQLPlaceholderWriter {
        /**
         * Writes column placeholder for {@link java.sql.PreparedStatement}.
         * @return place holder in string
         */
        String writePlaceholderToSQL();
    }
}

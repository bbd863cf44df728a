package com.im.commons.db.impl;

import com.im.commons.db.DBType;
import com.im.commons.db.SQLWriterRegistry;
import com.im.commons.db.ddl.AbstractDBInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Database info of PostgreSQL.
 */
public class PostgreSQLDBInfo extends AbstractDBInfo {

    // 'text'::character varying, NULL::integer, 42
    private static final Pattern CAST_DEFAULT = Pattern.compile("(?s)\\(?('(.*)'|[^:]*?)\\)?::[\\w .\\[\\]\"]+");

    public PostgreSQLDBInfo(String quoteString) {
        super(DBType.POSTGRESQL, quoteString);
        addSQLWriter(ColumnSQLType.DATE, new SQLWriterRegistry.SQLDateWriter("''{0}''", "yyyy-MM-dd"));
        addSQLWriter(ColumnSQLType.TIMESTAMP, new SQLWriterRegistry.SQLDateWriter("''{0}''", "yyyy-MM-dd HH:mm:ss"));
        // a bytea literal reads a backslash as an escape
        addSQLWriter(ColumnSQLType.BYTEA, MySQLDBInfo.BACKSLASH_STRING_WRITER);
        unsupportedDatabaseOperations.add(DatabaseOperation.SELECT_DISTINCT_WITH_ORDER_BY_WHEN_COLUMN_NOT_AMONG_SELECT_COLS);
    }

    @Override
    public boolean isSupportsSchemas() {
        return true;
    }

    /**
     * Gives the value of a literal default without its cast and quotes;
     * other expressions are given as they are.
     */
    @Override
    public String prepareDefaultFromDatabaseMetadata(String defaultValue, ColumnSQLType columnType) {
        if (defaultValue == null) {
            return null;
        }
        Matcher m = CAST_DEFAULT.matcher(defaultValue);
        if (!m.matches()) {
            return defaultValue;
        }
        if (m.group(2) != null) {
            return m.group(2).replace("''", "'");
        }
        return "NULL".equalsIgnoreCase(m.group(1)) ? null : m.group(1);
    }
}

package com.im.commons.db.impl;

import com.im.commons.db.DBType;
import com.im.commons.db.SQLWriter;
import com.im.commons.db.SQLWriterRegistry;
import com.im.commons.db.ddl.AbstractDBInfo;

import java.io.Serializable;
import java.util.EnumSet;

/**
 * Database info of MySQL and MariaDB, whose databases are the schemas.
 */
public class MySQLDBInfo extends AbstractDBInfo {

    /**
     * Writes text literals for a server that reads a backslash in them as an escape.
     */
    static final SQLWriter.SQLValueWriter BACKSLASH_STRING_WRITER = (SQLWriter.SQLValueWriter & Serializable)
            value -> SQLWriterRegistry.DEFAULT_STRING_WRITER.writeValueToSQL(value).replace("\\", "\\\\");

    public MySQLDBInfo(String quoteString) {
        super(DBType.MYSQL, quoteString);
        for (ColumnSQLType type : EnumSet.of(ColumnSQLType.CHAR, ColumnSQLType.VARCHAR, ColumnSQLType.TINYTEXT, ColumnSQLType.TEXT,
                ColumnSQLType.MEDIUMTEXT, ColumnSQLType.LONGTEXT, ColumnSQLType.BINARY, ColumnSQLType.VARBINARY, ColumnSQLType.TINYBLOB,
                ColumnSQLType.BLOB, ColumnSQLType.MEDIUMBLOB, ColumnSQLType.LONGBLOB)) {
            addSQLWriter(type, BACKSLASH_STRING_WRITER);
        }
        addSQLWriter(ColumnSQLType.DATE, new SQLWriterRegistry.SQLDateWriter("''{0}''", "yyyy-MM-dd"));
        addSQLWriter(ColumnSQLType.TIMESTAMP, new SQLWriterRegistry.SQLDateWriter("''{0}''", "yyyy-MM-dd HH:mm:ss"));
        addSQLWriter(ColumnSQLType.DATETIME, new SQLWriterRegistry.SQLDateWriter("''{0}''", "yyyy-MM-dd HH:mm:ss"));
        unsupportedDatabaseOperations.add(DatabaseOperation.REBUILD_INDEX);
    }

    @Override
    public boolean isSupportsSchemas() {
        return true;
    }

    @Override
    public String prepareDefaultFromDatabaseMetadata(String defaultValue, ColumnSQLType columnType) {
        return unquoteDefault(defaultValue);
    }

    /**
     * Gives the value of a quoted literal default; NULL gives null, other
     * expressions are given as they are.
     */
    static String unquoteDefault(String defaultValue) {
        if (defaultValue == null || "NULL".equalsIgnoreCase(defaultValue)) {
            return null;
        }
        if (defaultValue.length() > 1 && defaultValue.startsWith("'") && defaultValue.endsWith("'")) {
            return defaultValue.substring(1, defaultValue.length() - 1).replace("''", "'");
        }
        return defaultValue;
    }
}

/*
 * Describes Derby to the DDL layer. Date and timestamp values get their own literal writers, and
 * two operations are marked unsupported: rebuilding an index, and DISTINCT with ORDER BY on a
 * column not selected. Defaults read from metadata are unquoted by MySQL's rule.
 */
package com.im.commons.db.impl;

import com.im.commons.db.DBType;
import com.im.commons.db.SQLWriterRegistry;
import com.im.commons.db.ddl.AbstractDBInfo;

/**
 * Database info of Derby.
 */
public class DerbyDBInfo extends AbstractDBInfo {

    public DerbyDBInfo(String quoteString) {
        super(DBType.DERBY, quoteString);
        addSQLWriter(ColumnSQLType.DATE, new SQLWriterRegistry.SQLDateWriter("''{0}''", "yyyy-MM-dd"));
        addSQLWriter(ColumnSQLType.TIMESTAMP, new SQLWriterRegistry.SQLDateWriter("''{0}''", "yyyy-MM-dd HH:mm:ss"));
        unsupportedDatabaseOperations.add(DatabaseOperation.REBUILD_INDEX);
        unsupportedDatabaseOperations.add(DatabaseOperation.SELECT_DISTINCT_WITH_ORDER_BY_WHEN_COLUMN_NOT_AMONG_SELECT_COLS);
    }

    @Override
    public boolean isSupportsSchemas() {
        return true;
    }

    @Override
    public String prepareDefaultFromDatabaseMetadata(String defaultValue, ColumnSQLType columnType) {
        // Shares MySQL's unquoting: 'a''b' gives a'b, NULL gives null, and an unquoted expression
        // is returned unchanged.
        return MySQLDBInfo.unquoteDefault(defaultValue);
    }
}

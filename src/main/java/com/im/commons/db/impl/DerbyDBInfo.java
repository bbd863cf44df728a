package com.im.commons.db.impl;

import com.im.commons.db.DBType;
import com.im.commons.db.ddl.AbstractDBInfo;

/**
 * Database info of Derby.
 */
public class DerbyDBInfo extends AbstractDBInfo {

    public DerbyDBInfo(String quoteString) {
        super(DBType.DERBY, quoteString);
        unsupportedDatabaseOperations.add(DatabaseOperation.REBUILD_INDEX);
    }

    @Override
    public boolean isSupportsSchemas() {
        return true;
    }

    @Override
    public String prepareDefaultFromDatabaseMetadata(String defaultValue, ColumnSQLType columnType) {
        return MySQLDBInfo.unquoteDefault(defaultValue);
    }
}

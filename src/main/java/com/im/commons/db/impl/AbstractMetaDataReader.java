package com.im.commons.db.impl;

import com.beldetia.api.ijc.db.DbHandle;
import com.beldetia.api.ijc.db.SqlTemplates;
import com.google.common.base.Preconditions;
import com.im.commons.db.ddl.DBDatabaseInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Provides common functionality for reading meta data from the database. Tables whose names match the regex
 * given by the SQL template <strong>metadata-table-excludepattern</strong> of the database type are excluded.
 * The SQL template <strong>metadata-table-excludewhereclause</strong> gives the condition on the table name used
 * when all tables are read.
 */
public abstract class AbstractMetaDataReader {

    protected final JdbcTemplate jt;
    protected final DBDatabaseInfo dbInfo;
    protected final Pattern excludedTablesRegex;
    protected final String allTablesWhereClause;

    AbstractMetaDataReader(JdbcTemplate jt, DBDatabaseInfo dbInfo) {
        this.jt = jt;
        this.dbInfo = dbInfo;
        Preconditions.checkState(!dbInfo.convertNamesToLowerCase() || !dbInfo.convertNamesToUpperCase(), "Won't convert both to upperCase and lowerCase");
        SqlTemplates sqlt = SqlTemplates.get(DbHandle.forUri("jdbc:"+dbInfo.getDBType().getType()+":"));
        String tabsExclude = sqlt.getSql("metadata-table-excludepattern");

        if (tabsExclude != null) {
            excludedTablesRegex = Pattern.compile(tabsExclude);
        } else {
            excludedTablesRegex = null;
        }
        allTablesWhereClause = sqlt.getSql("metadata-table-excludewhereclause", "is not null");

    }

    protected final String prepareNameForMetaData(String s) {
        if (s == null) {
            return null;
        }
        if (dbInfo.convertNamesToUpperCase()) {
            return s.toUpperCase();
        } else if (dbInfo.convertNamesToLowerCase()) {
            return s.toLowerCase();
        }
        return s;
    }

    protected boolean excludeTable(String tableName) {
        if (excludedTablesRegex != null) {
            Matcher m = excludedTablesRegex.matcher(tableName);
            boolean matches = m.matches();
            return matches;
        }

        return false;
    }
}

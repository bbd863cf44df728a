/*
 * Reads view definitions into a case-insensitive map from view name to the SQL that defines it.
 * build fills one of two SQL templates, chosen by whether a view name is given, runs it through
 * the JdbcTemplate with this object as the extractor, and returns the map that extractData builds.
 * Without an all-views template it returns an empty map and runs no query.
 */
package com.im.commons.db.impl;

import com.beldetia.api.ijc.db.DbHandle;
import com.beldetia.api.ijc.db.SqlTemplates;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.util.CaseInsensitiveMap;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * This class extracts view metadata. It queries the database
 * in order to get the Select statement that defines the view.
 */
public class DBViewReader  extends AbstractMetaDataReader implements ResultSetExtractor {

    private static final Logger LOG = Logger.getLogger(DBViewReader.class.getName());
    
    private final String allViewsSQL;
    private final String singleViewSQL;
    
    public DBViewReader(JdbcTemplate jt, DBDatabaseInfo dbInfo) {
        super(jt, dbInfo);
	    DbHandle dbh = DbHandle.forUri("jdbc:"+dbInfo.getDBType().getType()+":");
        SqlTemplates sqlt = SqlTemplates.get(dbh);
        this.allViewsSQL    = sqlt.getSql("sql-metadata-all-views");
        this.singleViewSQL  = sqlt.getSql("sql-metadata-single-view");
    } 
	
    /**
     * The catalog is passed on as given, without prepareNameForMetaData; a null viewName asks for
     * every view in the schema.
     */
    public CaseInsensitiveMap<String> build(String catalog, String dbSchemaName, String viewName) throws SQLException {
        CaseInsensitiveMap<String> results = null;
        if (this.allViewsSQL != null) {
            dbSchemaName = prepareNameForMetaData(dbSchemaName);
            if (viewName == null) {
                LOG.log(Level.FINE, "Building view info for {0}", dbSchemaName);
            } else {
                viewName = prepareNameForMetaData(viewName);
                LOG.log(Level.FINE, "Building view info for {0}.{1}", new Object[] {dbSchemaName, viewName});
            }
            String sql = getSql(catalog, dbSchemaName, viewName);
            // JdbcTemplate.query returns whatever extractData returned, here a new map for each
            // call.
            results = (CaseInsensitiveMap<String>) this.jt.query(sql, this);
        } else {
            results = new CaseInsensitiveMap<>();
        }
        
        return results;
    }

    public Object extractData(ResultSet rs) throws SQLException {
        rs.setFetchSize(1000);
        CaseInsensitiveMap<String> results = new CaseInsensitiveMap<>();
        while (rs.next()) {
            String view = rs.getString("VIEW_NAME");
            String sql = rs.getString("VIEW_DEFINITION");
            // If two rows share a view name, the later definition replaces the earlier one.
            results.put(view, sql);
        }
        return results;
    }

    public String getSql(String catalog, String schema, String view) {
        String template = view == null ? this.allViewsSQL : this.singleViewSQL;
        // The template's {0}, {1} and {2} receive schema, catalog and view; MessageFormat writes a
        // null argument as the text "null". Escaping turns a schema O'Brien into O''Brien.
        String sql = MessageFormat.format(template, escapeLiteral(schema), escapeLiteral(catalog), escapeLiteral(view));
        return sql;
    }

    // Doubles single quotes so the value stays inside its SQL string literal
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }
}

package com.im.commons.db.impl;

import com.beldetia.api.ijc.db.DbHandle;
import com.beldetia.api.ijc.db.SqlTemplates;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBIndexInfo;
import com.im.commons.util.CaseInsensitiveMap;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;

public class DBIndexInfoReader extends AbstractMetaDataReader implements ResultSetExtractor {

    private static final Logger LOG = Logger.getLogger(DBIndexInfoReader.class.getName());
    
    /**
     * This is the SQL statement to retrieve all indexes for a table view or
     * materialized view.
     */
    private final String readIndexesSQL;

    /**
     * This is the current table whose indexes are being processed.
     */
    private String currentTable;
    /**
     * This is the current index name
     */
    private String currentIndex;
    /**
     * This is a list of indexes that have been built for the current table.
     */
    private List<DBIndexInfo> currentIndexes;

    /**
     * This holds the data of the index currently being read.
     */
    private IndexData indexData;
    
    private CaseInsensitiveMap<List<DBIndexInfo>> results;

    private final String readAllIndexesSQL;

    private static final CaseInsensitiveMap<CaseInsensitiveMap<CaseInsensitiveMap<List<DBIndexInfo>>>> ALL_INDEXES_CACHE = new CaseInsensitiveMap<>();

    /**
     * This constructor creates a new builder that uses the jdbc template as the
     * source of the metadata query.
     * 
     * @param jt    The JDBCTemplate to use for queries
     */
	public DBIndexInfoReader(JdbcTemplate jt, DBDatabaseInfo dbInfo) {
		super(jt, dbInfo);
	    this.currentIndexes = new ArrayList<>();
	    this.results = new CaseInsensitiveMap<>();
	    DbHandle dbh = DbHandle.forUri("jdbc:"+dbInfo.getDBType().getType()+":");
	    this.readIndexesSQL = SqlTemplates.get(dbh).getSql("sql-metadata-indexes");
        this.readAllIndexesSQL = SqlTemplates.get(dbh).getSql("sql-metadata-all-indexes");
	}
	
	public CaseInsensitiveMap<List<DBIndexInfo>> build(String dbSchemaName, String tableName, boolean useCache) throws SQLException {
        String schema = prepareNameForMetaData(dbSchemaName);
        String table = prepareNameForMetaData(tableName);
        LOG.log(Level.FINE, "Building index info for {0}.{1}", new Object[] {schema, table});
        if (useCache && readAllIndexesSQL != null) {
            // Use SQL to retrieve all index info in a single SQL and cache the result.
            return getIndexesFromCache(jt, readAllIndexesSQL, schema, table);
        } else if (readIndexesSQL != null) {
            String sql = getSql(schema, table);
            jt.query(sql, this);
            return this.results;
        } else if (table == null) {
            return null;
        }

        // Use DMD (JDBC API) to retrieve index info
        List<DBIndexInfo> list = buildIndexInfoFromDMD(schema, table);
        this.results.put(table, list);
        
        return this.results;
    }
   
    public static void clearCache(String connectionURL) {
        synchronized (ALL_INDEXES_CACHE) {
            ALL_INDEXES_CACHE.remove(connectionURL);
        }
    }
    
    private static CaseInsensitiveMap<List<DBIndexInfo>> getIndexesFromCache(JdbcTemplate jt, String sql, String schema, String table) {
        Preconditions.checkNotNull(schema, "schema cannot be null");
        synchronized (ALL_INDEXES_CACHE) {
            final String url = ((BaseDataSource)jt.getDataSource()).getConnectionUrl();
            if (!ALL_INDEXES_CACHE.containsKey(url)) {
                queryAllIndexes(url, jt, sql);
            }
            CaseInsensitiveMap<CaseInsensitiveMap<List<DBIndexInfo>>> schemas = ALL_INDEXES_CACHE.get(url);
            CaseInsensitiveMap<List<DBIndexInfo>> schemaIndexes = schemas.get(schema);
            if (schemaIndexes == null) {
                CaseInsensitiveMap<List<DBIndexInfo>> map = new CaseInsensitiveMap<>();
                if (table != null) {
                    map.put(table, Collections.emptyList());
                }
                schemas.put(schema, map);
                return map;
            } else if(table != null) {
                List<DBIndexInfo> tableIndexes = schemaIndexes.get(table);
                if (tableIndexes == null) {
                    schemaIndexes.put(table, Collections.emptyList());
                }
                CaseInsensitiveMap<List<DBIndexInfo>> map = new CaseInsensitiveMap<>();
                map.put(table, schemaIndexes.get(table));
                return map;
            }
            return schemaIndexes;
        }
    }

    private static void queryAllIndexes(final String url, JdbcTemplate jt, String sql) {
        final CaseInsensitiveMap<CaseInsensitiveMap<List<DBIndexInfo>>> schemaTables = new CaseInsensitiveMap<>();
        ResultSetExtractor<Void> rse = new ResultSetExtractor<Void>() {
            @Override
            public Void extractData(ResultSet rs) throws SQLException {
                rs.setFetchSize(1000);
                while (rs.next()) {
                    String tableSchema = rs.getString("TABLE_OWNER");
                    Preconditions.checkNotNull(tableSchema, "tableSchema");
                    CaseInsensitiveMap<List<DBIndexInfo>> ti = schemaTables.get(tableSchema);
                    if (ti == null) {
                        ti = new CaseInsensitiveMap<>();
                        schemaTables.put(tableSchema, ti);
                    }
                    String tableName = rs.getString("TABLE_NAME");
                    Preconditions.checkNotNull(tableName, "tableName");
                    List<DBIndexInfo> indexes = ti.get(tableName);
                    if (indexes == null) {
                        indexes = Lists.newArrayList();
                        ti.put(tableName, indexes);
                    }
                    String indexName = rs.getString("INDEX_NAME");
                    Preconditions.checkNotNull(indexName, "indexName");
                    DBIndexInfo idx = null;
                    for (DBIndexInfo index : indexes) {
                        if (indexName.equals(index.getIndexName())) {
                            idx = index;
                            break;
                        }
                    }
                    String columnName = rs.getString("COLUMN_NAME");
                    String descend = rs.getString("DESCEND");
                    if (idx == null) {
                        String indexSchema = rs.getString("OWNER");
                        String indexUnique = rs.getString("UNIQUENESS");
                        String indexType = rs.getString("INDEX_TYPE");
                        String itypName = rs.getString("ITYP_NAME");
                        boolean unique = isUnique(indexUnique);
                        DBIndexInfo.Column[] colInfos = new DBIndexInfo.Column[1];
                        colInfos[0] = new DBIndexInfo.IndexColumn(columnName, isAscending(descend));
                        idx = new DBIndexInfo(indexSchema, indexName, tableSchema, tableName, unique, colInfos, indexType, itypName);
                        indexes.add(idx);
                    } else {
                        List<DBIndexInfo.Column> cols = Lists.newArrayList(idx.getColumns());
                        boolean contains = false;
                        for (DBIndexInfo.Column col : cols) {
                            if (col.getColumnName().equals(columnName)) {
                                contains = true;
                                break;
                            }
                        }
                        if (!contains) {
                            cols.add(new DBIndexInfo.IndexColumn(columnName, isAscending(descend)));
                            idx.setColumns(cols.toArray(new DBIndexInfo.Column[cols.size()]));
                        }
                    }
                }
                return null;
            }
        };
        jt.query(sql, rse);
        ALL_INDEXES_CACHE.put(url, schemaTables);
    }
    
    protected List<DBIndexInfo> buildIndexInfoFromDMD(String schemaName, String tableName) throws SQLException {
        LOG.log(Level.FINE, "Building Index info for {0}.{1}", new Object[] {schemaName, tableName});
		DatabaseMetaData meta = jt.getDataSource().getConnection().getMetaData();
		ResultSet rs = null;
        try {
            rs = meta.getIndexInfo(null, prepareNameForMetaData(schemaName), prepareNameForMetaData(tableName), false, true);
            rs.setFetchSize(1000);
            String prevIdxName       = null;
            String prevIdxType       = null;
            boolean prevIdxNonUQ     = true;
            List<DBIndexInfo> indexes= new ArrayList<>();
            List<String> cols        = new ArrayList<>();
            List<Boolean> asc        = new ArrayList<>();
            int rows = 0;
            String idxName = null;
            boolean idxNonUQ = true;
            String col = null;
            String ascDesc = null;
            short idxType = 0;
            while (rs.next()) {
                // Get the current row of data from the database
                idxName = rs.getString("INDEX_NAME");
                idxNonUQ = rs.getBoolean("NON_UNIQUE");
                col      = rs.getString("COLUMN_NAME");
                ascDesc  = rs.getString("ASC_OR_DESC");
                idxType  = rs.getShort("TYPE");
                LOG.log(Level.FINE, "  INDEX ROW: {0} unique={1} col={2} asc/desc={3} type={4}", new Object[] {idxName, !idxNonUQ, col, ascDesc, idxType});
                // Table statistics rows describe no index, so skip them
                if (idxType == DatabaseMetaData.tableIndexStatistic) {
                    continue;
                }
                rows++;
                // Compare the actual index name; if indexName is the same then this
                // is part of the same index, go ahead and add to the column lists
                boolean skipProcessing = (prevIdxName == null || idxName.equals(prevIdxName));
                // If this row has a separate index then the previous index needs
                // to be created and saved
                if (!skipProcessing) {
                    addToIndexInfo(indexes, schemaName, prevIdxName, schemaName, tableName, !prevIdxNonUQ, cols, asc, prevIdxType, null);
                    cols = new ArrayList<>();
                    asc  = new ArrayList<>();
                }
                // Save the previous index name in order to compare in the next row
                prevIdxName = idxName;
                prevIdxNonUQ = idxNonUQ;
                cols.add(col);
                if ("A".equals(ascDesc)) {
                    asc.add(Boolean.TRUE);
                } else if ("D".equals(ascDesc)) {
                    asc.add(Boolean.FALSE);
                } else {
                    // NULL
                    asc.add(null);
                }
            }
            // Process last finished index info
            if (rows > 0) {
                addToIndexInfo(indexes, schemaName, prevIdxName, schemaName, tableName, !prevIdxNonUQ, cols, asc, prevIdxType, null);
            }
            return indexes;
        } finally {
            if (rs != null) {
                rs.close();
            }
            meta.getConnection().close();
        }
    }
	
	class IndexData {
		String tableSchema;
		String tableName;
		String idxSchema;
		String idxName;
		String idxNonUQ;
		String idxType;
		String itypName;
		List<String> cols = new ArrayList<>();
		List<String> descend = new ArrayList<>();
	}

	/**
	 * This method extracts all indexes for multiple table view and or materialized views.
	 */
	public Object extractData(ResultSet rs) throws SQLException {
		rs.setFetchSize(1000);
		// A previous build leaves its last table and index behind
		this.currentTable = null;
		this.currentIndex = null;
		this.indexData = null;
	    while (rs.next()) {
            String table = rs.getString("TABLE_NAME");
            String index = rs.getString("INDEX_NAME");
            
            // Set the first current table and index to compare against
            if (currentTable == null) currentTable = table;
            if (currentIndex == null) currentIndex = index;

            // If this is a new table, process the current index before
            // processing the new table (which will process the current table)
            if (!currentTable.equals(table)) {
                processIndex();
                processTable();
                currentTable = table;
                currentIndex = index;
                this.indexData = null;
            } 

            // If this is a new index in the same table, simple process the index
            else if (!currentIndex.equals(index)) {
                processIndex();
                currentIndex = index;
                this.indexData = null;
            }
           
            // Get the current row of data from the database
            if (this.indexData == null) {
                this.indexData = new IndexData();
                this.indexData.idxSchema  = rs.getString("OWNER");
                this.indexData.idxName     = rs.getString("INDEX_NAME");
                this.indexData.tableSchema = rs.getString("TABLE_OWNER");
                this.indexData.tableName   = rs.getString("TABLE_NAME");
                this.indexData.idxNonUQ    = rs.getString("UNIQUENESS");
                this.indexData.idxType    = rs.getString("INDEX_TYPE");
                this.indexData.itypName    = rs.getString("ITYP_NAME");
            }
            this.indexData.cols.add(rs.getString("COLUMN_NAME"));
            this.indexData.descend.add(rs.getString("DESCEND"));
	    }
	    processIndex();
	    processTable();
        
		return results;
	}

	/**
	 * This method will do the final processing for particular table. 
	 * After this processing, this method will reset all the index stats in 
	 * preparation for the next table.
	 */
	void processTable(){
	    // If any index was read, store the indexes of the current table
	    if (this.indexData != null) {
	        this.results.put(this.currentTable, this.currentIndexes);
	    }
	    this.currentIndexes = new ArrayList<>();
	}
	
    /**
     * This method will do the final processing for particular index. 
     * After this processing, this method will reset all the index stats in 
     * preparation for the next index.
     */
	void processIndex() {
	    // If index data is not null then process the last index
        if (this.indexData != null) {
            boolean unique = isUnique(this.indexData.idxNonUQ);
			List<Boolean> asc = new ArrayList<>();
			for (String desc : this.indexData.descend) {
				asc.add(isAscending(desc));
			}
			addToIndexInfo(this.currentIndexes, this.indexData.idxSchema, this.indexData.idxName, this.indexData.tableSchema, this.indexData.tableName, unique, this.indexData.cols, 
				asc, this.indexData.idxType, this.indexData.itypName);
        }
	}

	private static Boolean isUnique(String uniqueness) {
	    return "UNIQUE".equals(uniqueness);
	}

	private static Boolean isAscending(String desc) {
	    if ("ASC".equals(desc)) {
            return Boolean.TRUE;
        } else if ("DESC".equals(desc)) {
            return Boolean.FALSE;
        } else {
            // NULL
            return null;
        }
	}

	    
    public String getSql(String schema, String table) {
        String schemaWhereClause = " = '" + escapeLiteral(schema) + "'";
        String tableWhereClause = table == null ? this.allTablesWhereClause : " = '" + escapeLiteral(table) + "'";
        String sql = MessageFormat.format(this.readIndexesSQL, schemaWhereClause, tableWhereClause);
        return sql;
    }

    // Doubles single quotes so the value stays inside its SQL string literal
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }
    
    /**
     * This method creates an index info from the metadata from the column,
     * asc arrays and the result set row.
     * 
     * @param list                  The list of indexes to create the index into.
     * @param idxSchema             The index schema
     * @param idxName               The index name
     * @param tableSchema           The table schema
     * @param tableName             The table name
     * @param unique                The unique indicator
     * @param cols                  The table columns used in the index
     * @param asc                   The ascending values for each column in the index
     * @param type                  The type of index
     * @param typeName              The type name of index
     */
    protected void addToIndexInfo(List<DBIndexInfo> list, String idxSchema, String idxName, String tableSchema, String tableName, boolean unique, List<String> cols, List<Boolean> asc, String type, String typeName) {
        assert(cols.size() == asc.size()) : "Columns and ascendings must be same length";
        
        DBIndexInfo.Column[] colInfos = new DBIndexInfo.Column[cols.size()];
        for(int i = 0; i < colInfos.length; i++) {
            String c = cols.get(i);
            Boolean a = asc.get(i);
            colInfos[i] = new DBIndexInfo.IndexColumn(c, a);
        }

        DBIndexInfo info = new DBIndexInfo(idxSchema, idxName, tableSchema, tableName, unique, colInfos, type, typeName);
        LOG.log(Level.FINE, "    INDEX INFO CREATED: {0}", info);
        list.add(info);
    }

}

package com.im.commons.db.impl;

import com.im.commons.db.AbstractDatabasePlatform;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.util.CaseInsensitiveMap;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * This class retrieves meta data information for all columns of a schema.
 * Driven semantics of return value of {@link #build(java.lang.String,java.lang.String, java.lang.String)} is defined by {@link DatabaseMetaData#getColumns(java.lang.String, java.lang.String, java.lang.String, java.lang.String) }
 */
public class DBColInfoReader extends AbstractMetaDataReader {
    private static final Logger LOG = Logger.getLogger(DBColInfoReader.class.getName());
    private final AbstractDatabasePlatform platform;

    public DBColInfoReader(AbstractDatabasePlatform platform, JdbcTemplate jt, DBDatabaseInfo dbInfo) {
        super(jt, dbInfo);
        this.platform = platform;
    }


    /**
     * Builds a map containing all tables of a schema using table's name as the key and a list of all columns of the appropriate table.
     *
     *
     * @param dbSchemaName the schema to read the meta data for. If it's <code>null</code>, the schema is not used to narrow the search.
     * @param tableName name of the table to fetch meta data for. When <code>null</code> value is supplied, infos for all tables within
     *            <code>dbSchemaName</code> is gathered
     * @param columnName name of the column to fetch meta data for. When <code>null</code> value is supplied, infos for all columns within
     *            <code>tableName</code> gets fetched
     * @return table name -> column infos
     * @throws java.sql.SQLException
     */
    public CaseInsensitiveMap<List<DBColInfo>> build(String dbSchemaName, String tableName, String columnName) throws SQLException {
        LOG.log(Level.FINE, "Building All DBColInfos for {0}", dbSchemaName);
        CaseInsensitiveMap<List<DBColInfo>> map = new CaseInsensitiveMap<>();
        Connection con = null;
        ResultSet rs = null;
        try {
            con = jt.getDataSource().getConnection();
            DatabaseMetaData meta = con.getMetaData();
            rs = meta.getColumns(null, prepareNameForMetaData(dbSchemaName), prepareNameForMetaData(tableName), prepareNameForMetaData(columnName));
            rs.setFetchSize(1000);
            while (rs.next()) {
                ColData colData = new ColData();
                colData.tableName = rs.getString("TABLE_NAME");
                if (excludeTable(colData.tableName)) {
                    continue;
                }
                colData.schemaName = rs.getString("TABLE_SCHEM");
                colData.columnName = rs.getString("COLUMN_NAME");
                colData.dataTypeName = rs.getString("TYPE_NAME");
                colData.jdbcType = rs.getInt("DATA_TYPE");
                colData.size = rs.getInt("COLUMN_SIZE");
                if (rs.wasNull()){
                    colData.size = null;
                }
                colData.scale = rs.getInt("DECIMAL_DIGITS");
                if (rs.wasNull()){
                    colData.scale = null;
                }
                colData.nullable = rs.getInt("NULLABLE");
                colData.def = rs.getString("COLUMN_DEF");
                DBColInfo colInfo;
                try {
                    colInfo = processColumn(colData);
                } catch (Exception ex) {
                    LOG.log(Level.INFO, "Failed to process column: TABLE_SCHEM=" + colData.schemaName + ",TABLE_NAME=" + colData.tableName + ",COLUMN_NAME=" + colData.columnName + ",TYPE_NAME=" + colData.dataTypeName + ",DATA_TYPE=" + colData.jdbcType, ex);
                    continue;
                }

                List<DBColInfo> colInfos = map.get(colData.tableName);
                if (colInfos == null) {
                    colInfos = new ArrayList<>();
                    map.put(colData.tableName, colInfos);
                }
                colInfos.add(colInfo);
            }
            if (map.isEmpty()) {
                // ROWID is not reported by the metadata, so the pseudo column is added by the platform
                if (columnName != null) {
                    if (columnName.equals(DBDatabaseInfo.ColumnSQLType.ROWID.toString())) {
                        List<DBColInfo> colInfos = new ArrayList<>();
                        platform.addPseudoColumnInfos(colInfos, columnName);
                        map.put(tableName, colInfos);
                    }
                }
            } else {
                for (Map.Entry<String, List<DBColInfo>> entry : map.entrySet()) {
                    platform.addPseudoColumnInfos(entry.getValue(), columnName);
                }
            }
            return map;
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (con != null) {
                con.close();
            }
        }
    }

    public static final class ColData {

        public String schemaName, tableName, columnName;
        public String dataTypeName;
        public int jdbcType;
        public Integer size;
        public Integer scale;
        public int nullable;
        public String def;
    }

    protected DBColInfo processColumn(ColData colData) {
        DBDatabaseInfo.NativeType nt;
        String realNativeType = dbInfo.fixNativeType(colData.dataTypeName);
        if (colData.size == null) {
            nt = dbInfo.nativeType(colData.jdbcType, realNativeType);
        } else if (colData.scale == null) {
            nt = dbInfo.nativeType(colData.jdbcType, realNativeType, colData.size);
        } else {
            nt = dbInfo.nativeType(colData.jdbcType, realNativeType, colData.size, colData.scale);
        }
        String def = dbInfo.prepareDefaultFromDatabaseMetadata(colData.def, nt.getColumnType());
        boolean required = colData.nullable != DatabaseMetaData.columnNullable;
        return new DBColInfo(colData.columnName, nt, required, def, DBColInfo.ImplementationType.STANDARD_COLUMN);
    }
}

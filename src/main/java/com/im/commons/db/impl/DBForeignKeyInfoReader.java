/*
 * Reads foreign-key metadata for one table or a whole schema, either per table through JDBC
 * DatabaseMetaData or from static caches filled once per connection URL by a single query over all
 * foreign keys. The build methods store their result in instance fields that the getters return,
 * so a build call must come before the matching getter. The two caches are nested url → schema →
 * table maps: one is indexed by the referencing (FK) table, the other by the referenced (PK)
 * table. Each cache is guarded by synchronizing on the map itself. The per-table JDBC path groups
 * rows into keys through instance fields, so that state is shared by every build on the same
 * instance.
 */
package com.im.commons.db.impl;

import com.beldetia.api.ijc.db.DbHandle;
import com.beldetia.api.ijc.db.SqlTemplates;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.im.commons.Pair;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBForeignKeyInfo;
import com.im.commons.util.CaseInsensitiveMap;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.util.StopWatch;

public class DBForeignKeyInfoReader extends AbstractMetaDataReader {

	private static final Logger LOG = Logger.getLogger(DBForeignKeyInfoReader.class.getName());

	/**
	 * Dialect SQL that lists all foreign keys; when it is null the cache path is disabled, doBuild
	 * falls back to per-table metadata and buildFKInfoForSchema returns null.
	 */
	private final String readAllForeignKeysSQL;

	/**
	 * Map: connection url => Map (schema => Map (table => List fks) 
	 */
	private static final CaseInsensitiveMap<CaseInsensitiveMap<CaseInsensitiveMap<List<DBForeignKeyInfo>>>> ALL_IMPORTED_FK_CACHE 
		= new CaseInsensitiveMap<>();
	/**
	 * Imported cache lists are keyed by FKTABLE schema/name (keys a table declares); exported
	 * cache lists are keyed by PKTABLE schema/name (keys in other tables pointing at it).
	 */
	private static final CaseInsensitiveMap<CaseInsensitiveMap<CaseInsensitiveMap<List<DBForeignKeyInfo>>>> ALL_EXPORTED_FK_CACHE 
		= new CaseInsensitiveMap<>();

	/**
	 * Both stay null until the matching build method has run on this instance.
	 */
	private List<DBForeignKeyInfo> importedKeys;
	private List<DBForeignKeyInfo> exportedKeys;

	/**
	 * Constructor
	 *
	 * @param jt
	 */
	public DBForeignKeyInfoReader(JdbcTemplate jt, DBDatabaseInfo dbInfo) {
		super(jt, dbInfo);
		// The URI carries only the database type, which is enough to pick the dialect's SQL
		// templates.
		SqlTemplates sqlt = SqlTemplates.get(DbHandle.forUri("jdbc:" + dbInfo.getDBType().getType() + ":"));
		readAllForeignKeysSQL = sqlt.getSql("sql-metadata-all-foreign-keys");
	}

	/**
	 * Dropping the URL entry makes the next cached call for that URL re-run the full query into
	 * each cache.
	 */
	public static void clearCache(String connectionURL) {
		synchronized (ALL_IMPORTED_FK_CACHE) {
			ALL_IMPORTED_FK_CACHE.remove(connectionURL);
		}
		synchronized (ALL_EXPORTED_FK_CACHE) {
			ALL_EXPORTED_FK_CACHE.remove(connectionURL);
		}
	}

	public List<DBForeignKeyInfo> getImportedKeys() {
		return this.importedKeys;
	}

	public List<DBForeignKeyInfo> getExportedKeys() {
		return this.exportedKeys;
	}

	public void buildImportedForeignKeyInfo(String dbSchemaName, String tableName, boolean useCache) throws SQLException {
		doBuild(dbSchemaName, tableName, useCache, false);
	}

	public void buildExportedForeignKeyInfo(String dbSchemaName, String tableName, boolean useCache) throws SQLException {
		doBuild(dbSchemaName, tableName, useCache, true);
	}

	/**
	 * Gets foreign keys for tables in a schema.
	 *
	 * @param schema database schema name
	 * @param useCache
	 * @return Return a Map containing keys/values as follows :<br>
	 * 		   key (tableName) = value (Pair(List (importedKeys), List (exportedKeys))
	 */
	public Map<String, Pair<List<DBForeignKeyInfo>, List<DBForeignKeyInfo>>> buildFKInfoForSchema(String schema, boolean useCache) {

		// A null return means the cache path is unavailable, unlike an empty map, which means no
		// foreign keys were found for the schema.
		if (useCache && readAllForeignKeysSQL != null) {

			Preconditions.checkNotNull(schema, "schema cannot be null");

			String url = ((BaseDataSource)jt.getDataSource()).getConnectionUrl();
			CaseInsensitiveMap<List<DBForeignKeyInfo>> exported;
			// Each cache is filled and read under its own lock; both use the same SQL grouped by
			// different columns, so the first call for a URL runs the query twice.
			synchronized (ALL_EXPORTED_FK_CACHE) {
				initCache(ALL_EXPORTED_FK_CACHE, url, readAllForeignKeysSQL, true);
				exported = ALL_EXPORTED_FK_CACHE.get(url).get(schema);
			}
			CaseInsensitiveMap<List<DBForeignKeyInfo>> imported;
			synchronized (ALL_IMPORTED_FK_CACHE) {
				initCache(ALL_IMPORTED_FK_CACHE, url, readAllForeignKeysSQL, false);
				imported = ALL_IMPORTED_FK_CACHE.get(url).get(schema);
			}
			// Union of both sides: a table that is only referenced, never referencing, still gets
			// an entry, with an empty imported list.
			Set<String> tablesWithFKs = Sets.newHashSet();
			if (imported != null) {
				tablesWithFKs.addAll(imported.keySet());
			}
			if (exported != null) {
				tablesWithFKs.addAll(exported.keySet());
			}
			CaseInsensitiveMap<Pair<List<DBForeignKeyInfo>, List<DBForeignKeyInfo>>> schemaFKs = new CaseInsensitiveMap<>();
			for (String table : tablesWithFKs) {
				// null2empty guarantees that neither side of each Pair is null.
				List<DBForeignKeyInfo> imp = null2empty(imported != null ? imported.get(table) : null);
				List<DBForeignKeyInfo> exp = null2empty(exported != null ? exported.get(table) : null);
				schemaFKs.put(table, Pair.of(imp, exp));
			}
			return schemaFKs;
		} else {

			return null;
		}
	}

	private static <T> List<T> null2empty(List<T> lst) {
		return lst == null ? Collections.<T>emptyList() : lst;
	}

	private void doBuild(String dbSchemaName, String tableName, boolean useCache, boolean exported) throws SQLException {

		// Schema may be null on the per-table path, but the cache path rejects a null schema in
		// buildFKInfoFromCache.
		Preconditions.checkNotNull(tableName, "tableName cannot be null");

		final StopWatch clock = new StopWatch("Building foreign key infos");

		String schemaToUse = prepareNameForMetaData(dbSchemaName);
		String tableToUse = prepareNameForMetaData(tableName);

		if (exported) {

			if (useCache && readAllForeignKeysSQL != null) {
				exportedKeys = buildFKInfoFromCache(readAllForeignKeysSQL, schemaToUse, tableToUse, true);
			} else {
				exportedKeys = buildExportedForeignKeyInfo(schemaToUse, tableToUse, clock);
			}
		} else {

			if (useCache && readAllForeignKeysSQL != null) {
				importedKeys = buildFKInfoFromCache(readAllForeignKeysSQL, schemaToUse, tableToUse, false);
			} else {
				importedKeys = buildImportedForeignKeyInfo(schemaToUse, tableToUse, clock);
			}
		}
		// On the cache path the stopwatch has no tasks, so only the metadata path shows timings.
		LOG.fine(clock.prettyPrint());
	}

	/**
	 * Returns the list instance held in the cache, or an empty list when the schema or table has
	 * no entry.
	 */
	private List<DBForeignKeyInfo> buildFKInfoFromCache(String sql, String schema, String table, boolean exported) {

		Preconditions.checkNotNull(schema, "schema cannot be null");
		Preconditions.checkNotNull(table, "table cannot be null");

		CaseInsensitiveMap<CaseInsensitiveMap<CaseInsensitiveMap<List<DBForeignKeyInfo>>>> cache = exported ? ALL_EXPORTED_FK_CACHE : ALL_IMPORTED_FK_CACHE;
		// The lock spans both the fill and the lookup, so for each cache the full query runs at
		// most once per URL until clearCache.
		synchronized(cache) {

			String url = ((BaseDataSource)jt.getDataSource()).getConnectionUrl();
			initCache(cache, url, sql, exported);

			CaseInsensitiveMap<List<DBForeignKeyInfo>> tableFK = cache.get(url).get(schema);
			if (tableFK != null) {
				List<DBForeignKeyInfo> fks = tableFK.get(table); 
				if (fks != null) {
					return fks;
				}
			}
			return Collections.emptyList();
		}
	}

	/**
	 * Fill a cache for all tables in the database
	 * @param cache cache to be filled with data
	 * @param url
	 * @param sql
	 * @param exported
	 */
	private void initCache(CaseInsensitiveMap<CaseInsensitiveMap<CaseInsensitiveMap<List<DBForeignKeyInfo>>>> cache, 
			String url, String sql, boolean exported) {
		// A URL whose query returned no rows still gets an empty map, so it is not queried again.
		if ( ! cache.containsKey(url)) {
			// Exported grouping uses the referenced table's columns, so keys land under the table
			// they point at.
			String schemaCol = exported ? "PKTABLE_SCHEM" : "FKTABLE_SCHEM";
			String tableCol = exported ? "PKTABLE_NAME" : "FKTABLE_NAME";
			queryAllFK(url, dbInfo, jt, sql, schemaCol, tableCol, cache);
		}
	}

	private static void queryAllFK(final String url, final DBDatabaseInfo dbInfo, JdbcTemplate jt, String sql, 
			final String schemaCol, final String tableCol, final CaseInsensitiveMap<CaseInsensitiveMap<CaseInsensitiveMap<List<DBForeignKeyInfo>>>> cache) 
	{
		final CaseInsensitiveMap<CaseInsensitiveMap<List<DBForeignKeyInfo>>> schemaTables = new CaseInsensitiveMap<>();

		ResultSetExtractor<Void> rse = rs -> {

			// Fetch size is only a hint to the driver for batching rows.
			rs.setFetchSize(1000);
			while (rs.next()) {

				// A null schema or table throws from inside the query; the cache is not updated
				// because put runs only after the query completes.
				String schema = rs.getString(schemaCol);
				Preconditions.checkNotNull(schema, "schema");
				CaseInsensitiveMap<List<DBForeignKeyInfo>> tableFK = schemaTables.get(schema);
				if (tableFK == null) {
					tableFK = new CaseInsensitiveMap<>();
					schemaTables.put(schema, tableFK);
				}
				String table = rs.getString(tableCol);
				Preconditions.checkNotNull(table, "table");
				List<DBForeignKeyInfo> fks = tableFK.get(table); 
				if (fks == null) {
					fks = Lists.newArrayList();
					tableFK.put(table, fks);
				}
				String fkName = rs.getString("FK_NAME");
				Preconditions.checkNotNull(fkName, "fkName");
				String fkSchema = rs.getString("FKTABLE_SCHEM");
				String fkTable = rs.getString("FKTABLE_NAME");
				DBForeignKeyInfo fki = null;
				// Linear search for a key already started with the same name and FK table; needed
				// because one table's list can hold keys from several referencing tables.
				for (DBForeignKeyInfo fk : fks) {
					if (fkName.equals(fk.getFkName()) && fk.getFkTableName().equals(fkTable) && fk.getFkSchemaName().equals(fkSchema)) {
						fki = fk;
						break;
					}
				}

				// add PK and FK columns
				final String pkCol = rs.getString("PKCOLUMN_NAME");
				final String fkCol = rs.getString("FKCOLUMN_NAME");
				
				// The first row of a key creates it with one column pair, and later rows append
				// pairs. KEY_SEQ ordering keeps the columns in order, e.g. rows (seq 1, A) and
				// (seq 2, B) give ["A","B"].
				if (fki == null) {
					// new key
					String pkSchema = rs.getString("PKTABLE_SCHEM");
					String pkTable = rs.getString("PKTABLE_NAME");
					String pkName = rs.getString("PK_NAME");
					int updateAction = rs.getInt("UPDATE_RULE");
					int deleteAction = rs.getInt("DELETE_RULE");

					fki = new DBForeignKeyInfo();
					fki.setFkSchemaName(fkSchema);
					fki.setPkSchemaName(pkSchema);
					fki.setFkTableName(fkTable);
					fki.setPkTableName(pkTable);
					fki.setPkName(pkName);
					fki.setFkName(fkName);
					fki.setUpdateAction(dbInfo.getUpdateRuleAction(updateAction));
					fki.setDeleteAction(dbInfo.getDeleteRuleAction(deleteAction));
					fki.setPkColumnNames(new String[]{pkCol});
					fki.setFkColumnNames(new String[]{fkCol});

					fks.add(fki);
					
				} else {
					// existing key, add additional columns
					List<String> pkCols = Lists.newArrayList(fki.getPkColumnNames());
					// Each list skips a column name it already holds, so a name repeated across
					// rows is kept only once.
					if ( ! pkCols.contains(pkCol)) {
						pkCols.add(pkCol);
						fki.setPkColumnNames(pkCols.toArray(new String[pkCols.size()]));
					}
					List<String> fkCols = Lists.newArrayList(fki.getFkColumnNames());
					if ( ! fkCols.contains(fkCol)) {
						fkCols.add(fkCol);
						fki.setFkColumnNames(fkCols.toArray(new String[fkCols.size()]));
					}
				}
			}
			return null;
		};

		// The clause is appended directly, so the template must end with whitespace and carry no
		// ORDER BY of its own.
		sql += "ORDER BY " + schemaCol + ", " + tableCol + ", FK_NAME, KEY_SEQ \n";
		jt.query(sql, rse);
		// Published only after the whole result set is read, so readers under the lock never see a
		// partly filled map.
		cache.put(url, schemaTables);
	}

	private List<DBForeignKeyInfo> buildImportedForeignKeyInfo(String schemaName, 
			String tableName, StopWatch clock) throws SQLException {

		LOG.log(Level.FINE, "Building Imported FK info for {0}", tableName);

		clock.start("Building imported keys");
		// A fresh connection is taken from the data source and closed in the finally block through
		// md.getConnection().
		DatabaseMetaData md = jt.getDataSource().getConnection().getMetaData();
		ResultSet rs = null;
		try {
			// A null catalog means the catalog is not used to narrow the search.
			rs = md.getImportedKeys(null, schemaName, tableName);
			rs.setFetchSize(1000);
			return buildForeignKeyInfo(rs);
		} finally {
			clock.stop();
			if (rs != null) {
				rs.close();
			}
			md.getConnection().close();
		}
	}

	private List<DBForeignKeyInfo> buildExportedForeignKeyInfo(String schemaName,
			String tableName, StopWatch clock) throws SQLException {

		LOG.log(Level.FINE, "Building Exported FK info for {0}", tableName);

		clock.start("Building exported keys");
		DatabaseMetaData md = jt.getDataSource().getConnection().getMetaData();
		ResultSet rs = null;
		try {
			rs = md.getExportedKeys(null, schemaName, tableName);
			rs.setFetchSize(1000);
			return buildForeignKeyInfo(rs);
		} finally {
			clock.stop();
			if (rs != null) {
				rs.close();
			}
			md.getConnection().close();
		}
	}

	/**
	 * Values of one metadata row; rows are grouped into keys by comparing fkName with the previous
	 * row.
	 */
	class FKData {
		String pkSchema;
		String fkSchema;
		String pkTable;
		String fkTable;
		String pkCol;
		String fkCol;
		String pkName;
		String fkName;
		int updateAction;
		int deleteAction;
		short seq;
	}

	/**
	 * Streaming state for buildForeignKeyInfo; lastData holds the row just before currData, which
	 * still belongs to the key being closed.
	 */
	private FKData lastData = null;
	private FKData currData = null;
	
	private String currFKName;
	private List<String> currFKcols = new ArrayList<>();
	private List<String> currPKcols = new ArrayList<>();

	/**
	 * Consecutive rows with the same FK_NAME form one key. Trace: rows (fk1,A), (fk1,B), (fk2,C)
	 * emit fk1 [A,B] when C arrives and fk2 [C] after the loop.
	 */
	private List<DBForeignKeyInfo> buildForeignKeyInfo(ResultSet rs)
			throws SQLException {

		List<DBForeignKeyInfo> list = new ArrayList<DBForeignKeyInfo>();

		// These fields persist between calls, so they must be reset before each result set is
		// read.
		currData = null;
		lastData = null;
		currFKName = null;
		currFKcols.clear();
		currPKcols.clear();

		while (rs.next()) {

			// Shifting first makes lastData the previous row when a name change is detected below.
			lastData = currData;
			currData = new FKData();
			currData.pkSchema = rs.getString("PKTABLE_SCHEM");
			currData.fkSchema = rs.getString("FKTABLE_SCHEM");
			currData.pkTable = rs.getString("PKTABLE_NAME");
			currData.fkTable = rs.getString("FKTABLE_NAME");
			currData.pkCol = rs.getString("PKCOLUMN_NAME");
			currData.fkCol = rs.getString("FKCOLUMN_NAME");
			currData.pkName = rs.getString("PK_NAME");
			currData.fkName = rs.getString("FK_NAME");
			currData.updateAction = rs.getInt("UPDATE_RULE");
			currData.deleteAction = rs.getInt("DELETE_RULE");
			currData.seq = rs.getShort("KEY_SEQ");

			LOG.finer("FK:\n"
					+ "  pkSchema " + currData.pkSchema + "\n"
					+ "  fkSchema " + currData.fkSchema + "\n"
					+ "  pkTable " + currData.pkTable + "\n"
					+ "  fkTable " + currData.fkTable + "\n"
					+ "  pkCol " + currData.pkCol + "\n"
					+ "  fkCol " + currData.fkCol + "\n"
					+ "  pkName " + currData.pkName + "\n"
					+ "  fkName " + currData.fkName + "\n"
					+ "  updateAction " + currData.updateAction + "\n"
					+ "  deleteAction " + currData.deleteAction + "\n"
					+ "  seq " + currData.seq + "\n");

			// If we encounter a FK_NAME different from the previous one, we
	        // must assume that a new foreign key info is now being fetched.
			if (currFKName != null && ! currFKName.equals(currData.fkName)) {
				handleFK(list);
				currFKcols.clear();
				currPKcols.clear();
			}
			// If FK_NAME is null, currFKName becomes null and the next row never triggers a split,
			// so it joins the same key.
			currFKName = currData.fkName;
			
			currFKcols.add(currData.fkCol);
			currPKcols.add(currData.pkCol);
		}

		// The last row belongs to the key still open, so it is flushed here.
		lastData = currData;
		handleFK(list);

		return list;
	}

	private void handleFK(List<DBForeignKeyInfo> list) {

		// lastData is null only when the result set had no rows, which yields an empty list.
		if (lastData != null) {
			DBForeignKeyInfo info = new DBForeignKeyInfo();
			info.setFkSchemaName(lastData.fkSchema);
			info.setPkSchemaName(lastData.pkSchema);
			info.setFkTableName(lastData.fkTable);
			info.setPkTableName(lastData.pkTable);
			info.setPkColumnNames(currPKcols.toArray(new String[currPKcols.size()]));
			info.setFkColumnNames(currFKcols.toArray(new String[currFKcols.size()]));
			info.setPkName(lastData.pkName);
			info.setFkName(lastData.fkName);
			// Raw JDBC rule codes are converted to actions by the database info.
			info.setUpdateAction(dbInfo.getUpdateRuleAction(lastData.updateAction));
			info.setDeleteAction(dbInfo.getDeleteRuleAction(lastData.deleteAction));
			list.add(info);
		}
	}
}

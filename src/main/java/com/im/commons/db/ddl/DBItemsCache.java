/*
 * Keeps an in-memory index of table sets and the known schema lists. The first index maps each
 * set's qualified primary-table name to the set. A reverse index maps every member table's
 * qualified name to the keys of the sets that contain it. addTableSetInfo and removeTableSetInfo
 * keep both indexes in step. Lookups go through getTableInfoImpl, which checks the first index and
 * then falls back to the reverse index; other readers scan every set for table, view,
 * property-table and constraint names. All mutable state shares one Mutex, with exclusive writes
 * and shared reads, and clone and dump also read under it.
 */
package com.im.commons.db.ddl;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.im.commons.Pair;
import com.im.commons.db.ddl.tablesets.AbstractJChemTableSetInfo;
import com.im.commons.db.ddl.tablesets.JChemPropertyTableSetInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.util.CaseInsensitiveMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jcip.annotations.GuardedBy;

import org.openide.util.Mutex;

/**
 * Composed class holding a set of <code>TableSetInfo</code> objects.
 */

public final class DBItemsCache {

    private static final Logger LOG = Logger.getLogger(DBItemsCache.class.getName());

    /**
     * Guards every field marked GuardedBy. Mutations take write access and lookups take read
     * access, so one writer excludes all readers.
     */
    private final Mutex m = new Mutex("DBItemsCache.lock");

    /**
     * Keyed by each set's schemaPlusTable and compared without regard to case. There is at most
     * one set per key, so adding a set under an existing key replaces it.
     */
    @GuardedBy("m")
    private final Map<String, TableSetInfo> tsiCache;
    /**
     * Reverse index from a member table's qualified name (case-insensitive) to the keys of every
     * set listing that table. A key is dropped once its set becomes empty, so no stored set is
     * empty. Example: a set keyed S.A holding S.A and S.B yields S.A -> {S.A} and S.B -> {S.A}.
     */
    @GuardedBy("m")
    private final Map<String, Set<String>> tableNames;
    /**
     * Null means names are unqualified: getAllTableNames then requires a null schema, and
     * getTableInfoImpl accepts names without a dot. Non-null means lookups must be
     * schema-qualified.
     */
    private final String defaultSchema;
    /**
     * Both schema lists start empty, and the setters replace them whole with unmodifiable copies.
     */
    @GuardedBy("m")
    private List<String> allSchemas;
    /**
     * Schemas besides the default whose constraints getConstraintNames also collects.
     */
    @GuardedBy("m")
    private List<String> usedSchemas;

    public DBItemsCache(String schema) {
        this.tsiCache = new CaseInsensitiveMap<TableSetInfo>();
        this.tableNames = new CaseInsensitiveMap<Set<String>>();
        this.defaultSchema = schema;
        this.allSchemas = Collections.emptyList();
        this.usedSchemas = Collections.emptyList();
    }

    /**
     * Hands out the stored list itself. After a setter call it is an unmodifiable copy, but in an
     * instance made by clone it is a plain ArrayList.
     */
    public List<? extends String> getAllSchemas() {
        return m.readAccess(new Mutex.Action<List<String>>() {
            @Override
            public List<String> run() {
                return allSchemas;
            }
        });
    }

    /**
     * A null argument fails with a NullPointerException before the lock is taken.
     */
    public void setAllSchemas(final List<String> schemas) {
        Preconditions.checkNotNull(schemas, "schemas");
        m.writeAccess(new Runnable() {
            @Override
            public void run() {
                // Copying before wrapping means later changes to the caller's list do not reach
                // the cache.
                allSchemas = Collections.unmodifiableList(new ArrayList(schemas));
            }
        });
    }

    public List<? extends String> getUsedSchemas() {
        return m.readAccess(new Mutex.Action<List<String>>() {
            @Override
            public List<String> run() {
                return usedSchemas;
            }
        });
    }

    /**
     * Follows the same null check and copy-and-wrap rule as setAllSchemas.
     */
    public void setUsedSchemas(final List<String> schemas) {
        Preconditions.checkNotNull(schemas, "schemas");
        m.writeAccess(new Runnable() {
            @Override
            public void run() {
                usedSchemas = Collections.unmodifiableList(new ArrayList(schemas));
            }
        });
    }

    public String getDefaultSchema() {
        return defaultSchema;
    }

    /**
     * Stores the set under its qualified name and returns any previous set with that key, or null
     * if there was none. The old set's member tables are unregistered before the new set's are
     * registered. Tables dropped by a replacement therefore stop resolving to this key, while
     * tables shared by both sets point at it again.
     */
    public TableSetInfo addTableSetInfo(final TableSetInfo item) {
        Preconditions.checkNotNull(item, "item");
        return m.writeAccess(new Mutex.Action<TableSetInfo>() {
            @SuppressWarnings("element-type-mismatch")
            @Override
            public TableSetInfo run() {
                TableSetInfo tsi = tsiCache.put(item.schemaPlusTable(), item);
                LOG.log(Level.FINE, "adding: {0}, original: {1}", new Object[] {item, tsi});
                if (tsi != null) {
                    for (DBTableInfo ti : tsi.getTableInfos()) {
                        Set<String> names = tableNames.get(ti.schemaPlusTable());
                        // Every member of a stored set was registered when the set was added, so a
                        // missing entry means the two indexes have drifted apart.
                        assert names != null && !names.isEmpty() : "No table names for table '" + ti.schemaPlusTable() + "'";
                        names.remove(tsi.schemaPlusTable());
                        // Dropping emptied sets keeps the rule that every set in the reverse index
                        // is non-empty.
                        if (names.isEmpty()) {
                            tableNames.remove(ti.schemaPlusTable());
                        }
                    }
                }
                // An owner set is created the first time a table is seen; a table already owned by
                // other sets just gains this key.
                for (DBTableInfo ti : item.getTableInfos()) {
                    Set<String> names = tableNames.get(ti.schemaPlusTable());
                    if (names == null) {
                        names = new HashSet<String>();
                        tableNames.put(ti.schemaPlusTable(), names);
                    }
                    names.add(item.schemaPlusTable());
                }
                return tsi;
            }
        });
    }

    /**
     * Removes whatever set is stored under the item's key and returns it. When the key is absent
     * it returns null and leaves the reverse index untouched. With assertions on, the removed set
     * must be the very instance passed in.
     */
    public TableSetInfo removeTableSetInfo(final TableSetInfo item) {
        Preconditions.checkNotNull(item, "item");
        return m.writeAccess(new Mutex.Action<TableSetInfo>() {
            @SuppressWarnings("element-type-mismatch")
            @Override
            public TableSetInfo run() {
                TableSetInfo tsi = tsiCache.remove(item.schemaPlusTable());
                LOG.log(Level.FINE, "removing: {0}, original: {1}", new Object[] {item, tsi});
                if (tsi != null) {
                    assert tsi == item : "Removing " + s2s(item) + ", which is not in the cache. " + s2s(tsi) + " removed instead. item = " + item + ", tsi = " + tsi;
                    for (DBTableInfo ti : tsi.getTableInfos()) {
                        Set<String> names = tableNames.get(ti.schemaPlusTable());
                        assert names != null && !names.isEmpty() : "No table names for table '" + ti.schemaPlusTable() + "'";
                        names.remove(tsi.schemaPlusTable());
                        if (names.isEmpty()) {
                            tableNames.remove(ti.schemaPlusTable());
                        }
                    }
                }
                return tsi;
            }
        });
    }

    /**
     * Returns only the first match from getTableInfoImpl: the set keyed by this name if there is
     * one, otherwise an owner whose primary table is a TABLE ahead of the rest. Any other owners
     * are ignored.
     */
    @Deprecated
    public TableSetInfo getTableSetInfo(String schemaPlusTable) {
        String[] parts = SchemaQualifiedName.splitSchemaFromTable(schemaPlusTable);
        List<? extends Pair<TableSetInfo, DBTableInfo>> list = getTableInfoImpl(parts[0], parts[1]);
        return (list.isEmpty()) ? null : list.get(0).first;
    }

    /**
     * Uses the same first-match rule as the string overload.
     */
    @Deprecated
    public TableSetInfo getTableSetInfo(SchemaQualifiedName table) {
        List<? extends Pair<TableSetInfo, DBTableInfo>> list = getTableInfoImpl(table.getSchema(), table.getTable());
        return (list.isEmpty()) ? null : list.get(0).first;
    }

    /**
     * Uses the same first-match rule as the string overload.
     */
    @Deprecated
    public TableSetInfo getTableSetInfo(String dbSchemaName, String table) {
        List<? extends Pair<TableSetInfo, DBTableInfo>> list = getTableInfoImpl(dbSchemaName, table);
        return (list.isEmpty()) ? null : list.get(0).first;
    }

    /**
     * Lists every owning set in getTableInfoImpl's order. The result is a lazy Guava view over
     * that list that maps each pair to its set on access.
     */
    public List<? extends TableSetInfo> getTableSetInfos(SchemaQualifiedName table) {
        List<? extends Pair<TableSetInfo, DBTableInfo>> list = getTableInfoImpl(table.getSchema(), table.getTable());
        return Lists.transform(list, new Function<Pair<TableSetInfo, DBTableInfo>, TableSetInfo>() {
            @Override
            public TableSetInfo apply(Pair<TableSetInfo, DBTableInfo> pair) {
                return pair.first;
            }
        });
    }

    /*
     * unqualified, simple, native name
     */
    public String[] getAllTableNames(String dbSchemaName,
            boolean onlyMasterTable) {
        // A cache with a default schema requires a schema name here, and a cache without one
        // requires null. This matches findAllTableOrViewNames, which adds plain names unchecked
        // when the default schema is null.
        if (defaultSchema != null && dbSchemaName == null) {
            throw new IllegalArgumentException("Must speficy a valid schema name");
        }
        if (defaultSchema == null && dbSchemaName != null) {
            throw new IllegalArgumentException(
                    "Database does not support schemas. You must specify null as the schema");
        }
        return findAllTableOrViewNames(dbSchemaName, true,
                DBTableInfo.Type.TABLE, false, onlyMasterTable);
    }

    /**
     * Unlike getAllTableNames, the schema argument is not validated here, and the names come back
     * qualified.
     */
    public String[] getAllSchemaPlusTableNames(String dbSchemaName,
            boolean onlyMasterTable) {
        return findAllTableOrViewNames(dbSchemaName, true,
                DBTableInfo.Type.TABLE, true, onlyMasterTable);
    }

    /**
     * With matchSchema false, every table in every schema is listed, qualified.
     */
    public String[] getAllSchemaPlusTableNames(boolean onlyMasterTable) {
        return findAllTableOrViewNames(null, false, DBTableInfo.Type.TABLE,
                true, onlyMasterTable);
    }

    public String[] getAllViewNames(String dbSchemaName, boolean onlyMasterTable) {
        return findAllTableOrViewNames(dbSchemaName, true,
                DBTableInfo.Type.VIEW, false, onlyMasterTable);
    }

    public String[] getAllSchemaPlusViewNames(String dbSchemaName,
            boolean onlyMasterTable) {
        return findAllTableOrViewNames(dbSchemaName, true,
                DBTableInfo.Type.VIEW, true, onlyMasterTable);
    }

    public String[] getAllSchemaPlusViewNames() {
        return findAllTableOrViewNames(null, false, DBTableInfo.Type.VIEW, true,
                false);
    }

    /**
     * Scans every stored set under read access and collects the names of member tables of the
     * given type. With matchSchema false the schema argument is ignored. With a null default
     * schema, plain names are returned whatever prefixWithSchema says. Otherwise only tables whose
     * schema equals dbSchemaName, ignoring case, are kept. Results form a list, so a table that
     * belongs to several sets appears once per set.
     */
    private String[] findAllTableOrViewNames(final String dbSchemaName,
            final boolean matchSchema, final DBTableInfo.Type type,
            final boolean prefixWithSchema, final boolean onlyMasterTable) {
        return m.readAccess(new Mutex.Action<String[]>() {
            @Override
            public String[] run() {
                List<String> names = new ArrayList<String>();
                for (TableSetInfo tsi : tsiCache.values()) {
                    DBTableInfo[] tableInfos = tsi.getTableInfos();
                    if (onlyMasterTable) {
                        // Index 0 holds the set's primary table, as getTableInfoImpl also assumes.
                        tableInfos = new DBTableInfo[] {tableInfos[0]};
                    }
                    for (DBTableInfo tInfo : tableInfos) {
                        if (tInfo.getType() == type) {
                            if (!matchSchema) {
                                names.add(generateSchemaPlustable(tInfo, prefixWithSchema));
                            } else if (defaultSchema == null) {
                                names.add(tInfo.getName());
                            } else if (tInfo.getSchema().equalsIgnoreCase(dbSchemaName)) {
                                names.add(generateSchemaPlustable(tInfo, prefixWithSchema));
                            }
                        }
                    }
                }
                return names.toArray(new String[names.size()]);
            }
        });
    }

    private String generateSchemaPlustable(DBTableInfo ti, boolean prefixWithSchema) {
        if (prefixWithSchema) {
            return ti.schemaPlusTable();
        }
        return ti.getName();
    }

    /**
     * Splits a qualified name into schema and table and returns the table info from the first
     * match, or null.
     */
    public DBTableInfo getTableInfo(String schemaPlusTable) {
        String[] parts = SchemaQualifiedName.splitSchemaFromTable(schemaPlusTable);
        List<? extends Pair<TableSetInfo, DBTableInfo>> list = getTableInfoImpl(parts[0], parts[1]);
        return (list.isEmpty()) ? null : list.get(0).second;
    }

    public DBTableInfo getTableInfo(String schema, String table) {
        List<? extends Pair<TableSetInfo, DBTableInfo>> list = getTableInfoImpl(schema, table);
        return (list.isEmpty()) ? null : list.get(0).second;
    }

    /**
     * Resolves a table to the sets containing it, each paired with the matching table info. The
     * schema check runs before the lock, so a cache with a default schema rejects a name without a
     * dot with IllegalArgumentException. A name that is itself a set key resolves only to that
     * set's primary table, even if other sets also list it.
     */
    private List<? extends Pair<TableSetInfo, DBTableInfo>> getTableInfoImpl(
            final String schema, final String table) {
        final String schemaPlusTable = SchemaQualifiedName.schemaPlusTable(schema, table);
        if (getDefaultSchema() != null && schemaPlusTable.indexOf(".") == -1) {
            throw new IllegalArgumentException("Schema qualified name is required.");
        }
        return m.readAccess(new Mutex.Action<List<? extends Pair<TableSetInfo, DBTableInfo>>>() {
            @Override
            public List<? extends Pair<TableSetInfo, DBTableInfo>> run() {
                TableSetInfo tsi = tsiCache.get(schemaPlusTable);
                if (tsi != null) {
                    DBTableInfo primary = tsi.getTableInfos()[0];
                    assert primary.schemaPlusTable().equalsIgnoreCase(schemaPlusTable) :
                            "Incorrect primary table name, expecting '" + schemaPlusTable + "', but was '" + primary.schemaPlusTable() + "'.";
                    return Collections.singletonList(Pair.of(tsi, primary));
                }
                // Otherwise the reverse index is consulted; a missing or empty entry means the
                // table is unknown, and an empty list is returned.
                Set<String> primaryTableNames = tableNames.get(schemaPlusTable);
                if (primaryTableNames == null || primaryTableNames.isEmpty()) {
                    return Collections.emptyList();
                } else {
                    // A LinkedList keeps the front insertions below cheap.
                    List<Pair<TableSetInfo, DBTableInfo>> list = new LinkedList<Pair<TableSetInfo, DBTableInfo>>();
                    for (String ptn : primaryTableNames) {
                        tsi = tsiCache.get(ptn);
                        assert tsi != null : "No TableSetInfo for primary table name '" + ptn + "'";
                        boolean found = false;
                        for (DBTableInfo ti : tsi.getTableInfos()) {
                            if (ti.schemaPlusTable().equalsIgnoreCase(schemaPlusTable)) {
                                // Pairs from sets whose primary is a TABLE go to the front and the
                                // rest are appended, so callers taking element 0 prefer them.
                                // Example: if S.T belongs to set S.V (primary a VIEW) and set S.A
                                // (primary a TABLE), the S.A pair comes first whatever order the
                                // HashSet yields. Among several TABLE-primary sets, the last one
                                // visited ends up first.
                                if (tsi.getTableInfos()[0].getType() == DBTableInfo.Type.TABLE) {
                                    list.add(0, Pair.of(tsi, ti));
                                } else {
                                    list.add(Pair.of(tsi, ti));
                                }
                                found = true;
                                break;
                            }
                        }
                        assert found : "Expecting '" + schemaPlusTable + "' in " + tsi;
                    }
                    return list;
                }
            }
        });
    }

    /**
     * Gathers names of foreign keys, referenced primary keys and unique indexes from the default
     * schema and each used schema into a HashSet. Repeats collapse by SchemaQualifiedName
     * equality. Each call below takes the lock separately, so concurrent writers can change the
     * cache between them.
     */
    public SchemaQualifiedName[] getConstraintNames() {
        Set<SchemaQualifiedName> result = new HashSet<SchemaQualifiedName>();
        collectConstraints(defaultSchema, result);
        for (String schema : getUsedSchemas()) {
            collectConstraints(schema, result);
        }
        return result.toArray(new SchemaQualifiedName[result.size()]);
    }

    private void collectConstraints(String schemaName,
            Set<SchemaQualifiedName> result) {
        // getAllTableNames returns the simple names of all table members, not just primaries, so
        // each is resolved again through getTableInfo, and null results are skipped.
        for (String table : getAllTableNames(schemaName, false)) {
            DBTableInfo ti = getTableInfo(schemaName, table);
            if (ti != null) {
                // Each exported key adds its FK name and its PK name, each qualified by its own
                // schema; null names are skipped.
                for (DBForeignKeyInfo fk : ti.getExportedFKInfo()) {
                    String n = fk.getFkName();
                    if (n != null) {
                        result.add(new SchemaQualifiedName(fk.getFkSchemaName(), n));
                    }
                    n = fk.getPkName();
                    if (n != null) {
                        result.add(new SchemaQualifiedName(fk.getPkSchemaName(), n));
                    }
                }
                for (DBIndexInfo iinfo : ti.getIndexInfo()) {
                    // Only unique indexes count as constraint names.
                    if (iinfo.isUnique()) {
                        result.add(new SchemaQualifiedName(iinfo.getSchemaName(), iinfo.getIndexName()));
                    }
                }
            }
        }
    }

    /**
     * Returns simple names of the primary tables of property table sets in the given schema. A
     * null schema matches only tables whose schema is null, and a non-null one is compared
     * ignoring case.
     */
    public Set<String> getPropertyTableNamesForSchema(final String dbSchemaName) {
        return m.readAccess(new Mutex.Action<Set<String>>() {
            @Override
            public Set<String> run() {
                Set<String> tables = new HashSet<String>();
                for (TableSetInfo tsi : tsiCache.values()) {
                    if (tsi instanceof JChemPropertyTableSetInfo) {
                        DBTableInfo ti = tsi.getTableInfos()[0];
                        if (dbSchemaName == null && ti.getSchema() == null) {
                            tables.add(ti.getName());
                        } else if (dbSchemaName != null && dbSchemaName.equalsIgnoreCase(ti.getSchema())) {
                            tables.add(ti.getName());
                        }
                    }
                }
                return tables;
            }
        });
    }

    /**
     * Scans every schema in the same way, but returns qualified names.
     */
    public Set<String> getPropertyTableNames() {
        return m.readAccess(new Mutex.Action<Set<String>>() {
            @Override
            public Set<String> run() {
                Set<String> tables = new HashSet<String>();
                for (TableSetInfo tsi : tsiCache.values()) {
                    if (tsi instanceof JChemPropertyTableSetInfo) {
                        tables.add(tsi.getTableInfos()[0].schemaPlusTable());
                    }
                }
                return tables;
            }
        });
    }

    /**
     * Collects qualified names of the JChem tables of sets whose property table, rendered by
     * toString, equals propTableName ignoring case. propTableName must be non-null, since
     * equalsIgnoreCase is called on it.
     */
    public Set<String> getTablesAssociatedWithPropertyTable(final String propTableName) {
        return m.readAccess(new Mutex.Action<Set<String>>() {
            @Override
            public Set<String> run() {
                Set<String> tables = new HashSet<String>();
                for (TableSetInfo tsi : tsiCache.values()) {
                    if (tsi instanceof AbstractJChemTableSetInfo) {
                        AbstractJChemTableSetInfo jtsi = (AbstractJChemTableSetInfo) tsi;
                        if (propTableName.equalsIgnoreCase(jtsi.getPropertyTable().toString())) {
                            tables.add(jtsi.getJChemTableInfo().schemaPlusTable());
                        }
                    }
                }
                return tables;
            }
        });
    }

    /**
     * Builds a copy under read access. Each set is copied by its own clone, owner sets in the
     * reverse index become fresh HashSets, and the schema lists become new mutable ArrayLists. The
     * copy stays local until returned, so its fields are written without taking its lock.
     */
    @Override
    public DBItemsCache clone() {
        return m.readAccess(new Mutex.Action<DBItemsCache>() {
            @Override
            public DBItemsCache run() {
                DBItemsCache clone = new DBItemsCache(defaultSchema);
                Set<Map.Entry<String, TableSetInfo>> entries2 = tsiCache.entrySet();
                for (Map.Entry<String, TableSetInfo> e : entries2) {
                    String key = e.getKey();
                    TableSetInfo c = e.getValue().clone();
                    clone.tsiCache.put(key, c);
                }
                for (Map.Entry<String, Set<String>> e : tableNames.entrySet()) {
                    clone.tableNames.put(e.getKey(), new HashSet<String>(e.getValue()));
                }
                clone.usedSchemas = new ArrayList<String>();
                clone.usedSchemas.addAll(usedSchemas);
                clone.allSchemas = new ArrayList<String>();
                clone.allSchemas.addAll(allSchemas);
                return clone;
            }
        });
    }

    /**
     * Appends a multi-line description: both schema lists, the default schema, then each set key
     * with its type, followed by every member table's type and qualified name.
     */
    public void dump(final StringBuilder b) {
        this.m.readAccess(new Runnable() {
            @Override
            public void run() {
                b.append("DBItemsCache[\n");
                b.append("\n  All schemas:");
                if (allSchemas == null) {
                    b.append("<undefined>");
                } else {
                    for (String s : allSchemas) {
                        b.append(" ").append(s);
                    }
                }
                b.append("\n  Default schema: ").append(defaultSchema);
                b.append("\n  Extra schemas:");
                if (usedSchemas == null) {
                    b.append("<undefined>");
                } else {
                    for (String s : usedSchemas) {
                        b.append(" ").append(s);
                    }
                }
                b.append("\n  TableSetInfos: ");
                if (tsiCache == null) {
                    b.append("<undefined>");
                } else {
                    for (Map.Entry<String, TableSetInfo> e : tsiCache.entrySet()) {
                        String key = e.getKey();
                        TableSetInfo tsi = e.getValue();
                        b.append("\n    ").append(key).append(" Type=").append(tsi.getType());
                        for (DBTableInfo ti : tsi.getTableInfos()) {
                            b.append("\n      ").append(ti.getType()).append(": ").append(ti.schemaPlusTable());
                        }
                    }
                }
                b.append("\n]\n");
            }
        });
    }

    /**
     * Class name plus identity hash in hex, used in assertion messages to tell apart distinct
     * instances that print alike.
     */
    private static String s2s(Object o) {
        return o == null
                ? "null"
                : (o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o)));
    }

}

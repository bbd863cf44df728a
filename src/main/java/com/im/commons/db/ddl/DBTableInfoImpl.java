/*
 * Holds one table's or view's metadata (kind, schema, name, defining SQL, columns, foreign keys,
 * unique constraints, indexes, triggers and primary key columns) in a form JAXB can write as a
 * "tableinfo" element. Static factories either take the caller's lists or fill in empty ones. An
 * empty column list is what toString and DBTableInfoProxy treat as not yet loaded. The update
 * methods never change the receiver: each copies it and swaps in one list, while foreign key lists
 * left null are built from the platform on first read.
 */
package com.im.commons.db.ddl;

import com.im.commons.db.AbstractDatabasePlatform;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.util.SchemaQualifiedName;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.openide.util.NbBundle;

/**
 * DTO for DBTableInfo.
 * <p/>
 * The lazily loaded foreign key lists are volatile, so that no lock is
 * needed when they are loaded on first access.
 */
@XmlRootElement(name = "tableinfo")
@XmlAccessorType(XmlAccessType.FIELD)
public final class DBTableInfoImpl implements DBTableInfo {

    /**
     * Transient, so JAXB field access skips it; an instance built by the no-argument constructor
     * has no platform, and its lazy foreign key reads then yield empty lists.
     */
    private final transient DatabasePlatform dbPlatform;
    @XmlAttribute
    private Type type;
    @XmlAttribute
    private String schema;//TODO: do we need also calog here?
    @XmlAttribute
    private String name;
    @XmlElement
    private String sql;
    /**
     * Null only when neither a constructor argument nor XML supplies it, in which case getColumns
     * throws; an empty list instead marks a lazy placeholder.
     */
    @XmlElement(name = "column")
    private volatile List<DBColInfo> columns;
    /**
     * Starts as an empty list under the no-argument constructor; a null passed to the full
     * constructor instead makes getExportedFKInfo load the keys on first read.
     */
    @XmlElement(name = "exportedFKInfo")
    private volatile List<DBForeignKeyInfo> exportedFKInfo = new ArrayList<>();
    /**
     * Same rule as the exported keys: null defers loading to getImportedFKInfo, empty means no
     * keys.
     */
    @XmlElement(name = "importedFKInfo")
    private volatile List<DBForeignKeyInfo> importedFKInfo = new ArrayList<>();
    @XmlElement(name = "uniqueConstraint")
    private volatile List<DBConstraintInfo> uniqueConstraints;
    @XmlElement(name = "indexInfo")
    private volatile List<DBIndexInfo> indexInfo;
    /**
     * Final and never replaced by an update method, so only the constructors set it and every copy
     * shares the same list.
     */
    @XmlElement(name = "triggerInfo")
    private final List<DBTriggerInfo> triggerInfo;
    @XmlElement(name = "primaryKeyColumn")
    private final List<String> primaryKeyColumns;

    /**
     * No-argument constructor for JAXB; the other fields are left to the unmarshaller.
     */
    @SuppressWarnings("nullness")
    protected DBTableInfoImpl() {
        dbPlatform = null;
        triggerInfo = null;
        primaryKeyColumns = null;
    }

    /**
     * Internal constructor used by the factory methods and for copying table info instances.
     */
    protected DBTableInfoImpl(DatabasePlatform dbPlatform, Type type, String schema, String tableName,
            String sql, List<DBColInfo> columns, List<DBForeignKeyInfo> importedFKInfo, List<DBForeignKeyInfo> exportedFKInfo,
            List<DBConstraintInfo> uniqueConstraints, List<DBIndexInfo> indexInfo, List<DBTriggerInfo> triggerInfo, List<String> primaryKeyColumns) {
        // Lists are stored by reference, not copied, so later changes to the caller's lists show
        // through this instance.
        this.dbPlatform = dbPlatform;
        this.type = type;
        this.schema = schema;
        this.name = tableName;
        this.sql = sql;
        this.columns = columns;
        this.importedFKInfo = importedFKInfo;
        this.exportedFKInfo = exportedFKInfo;
        this.uniqueConstraints = uniqueConstraints;
        this.indexInfo = indexInfo;
        this.triggerInfo = triggerInfo;
        this.primaryKeyColumns = primaryKeyColumns;
    }

    @Override
    public DBTableInfoImpl copy() {
        // Shallow copy: the new instance shares every list with this one, so a list changed in
        // place would show in both, which is why the update methods assign a new list instead.
        return new DBTableInfoImpl(dbPlatform, type, schema, name, sql, columns,
                importedFKInfo, exportedFKInfo, uniqueConstraints, indexInfo, triggerInfo, primaryKeyColumns);
    }

    public static DBTableInfoImpl forTable(DatabasePlatform dbPlatform, String schema, String tableName,
            List<DBColInfo> columns, List<DBForeignKeyInfo> importedFKInfo, List<DBForeignKeyInfo> exportedFKInfo,
            List<DBConstraintInfo> uniqueConstraints, List<DBIndexInfo> indexInfo, List<DBTriggerInfo> triggerInfo, List<String> primaryKeyColumns) {
        // sql stays null for tables; a null foreign key list passed here defers loading to the
        // getters.
        return new DBTableInfoImpl(dbPlatform, Type.TABLE, schema, tableName, null, columns,
                importedFKInfo, exportedFKInfo, uniqueConstraints, indexInfo, triggerInfo, primaryKeyColumns);
    }

    public static DBTableInfoImpl forTableLazy(DatabasePlatform dbPlatform, String schema, String tableName) {
        // Every list is empty, which marks the instance as a lazy placeholder; the foreign key
        // getters do not load from the platform because empty is not null.
        return new DBTableInfoImpl(dbPlatform, Type.TABLE, schema, tableName, null, Collections.<DBColInfo>emptyList(),
                Collections.<DBForeignKeyInfo>emptyList(), Collections.<DBForeignKeyInfo>emptyList(), Collections.<DBConstraintInfo>emptyList(),
                Collections.<DBIndexInfo>emptyList(), Collections.<DBTriggerInfo>emptyList(), Collections.<String>emptyList());
    }

    public static DBTableInfoImpl create(DatabasePlatform dbPlatform, String schema, String tableName, Type type,
            List<DBColInfo> columns, List<String> primaryKeyColumns, String sql) {
        // Keys, constraints, indexes and triggers start empty, so their getters return nothing
        // rather than query the platform.
        return new DBTableInfoImpl(dbPlatform, type, schema, tableName, sql, columns,
                Collections.<DBForeignKeyInfo>emptyList(), Collections.<DBForeignKeyInfo>emptyList(),
                Collections.<DBConstraintInfo>emptyList(), Collections.<DBIndexInfo>emptyList(), Collections.<DBTriggerInfo>emptyList(), primaryKeyColumns);
    }

    public static DBTableInfoImpl forView(DatabasePlatform dbPlatform, String schema, String viewName,
           String sql, List<DBColInfo> columns) {
        // Views get no keys, constraints, indexes, triggers or primary key columns; sql carries
        // the view definition.
        return new DBTableInfoImpl(dbPlatform, Type.VIEW, schema, viewName, sql, columns,
                Collections.<DBForeignKeyInfo>emptyList(), Collections.<DBForeignKeyInfo>emptyList(),
                Collections.<DBConstraintInfo>emptyList(), Collections.<DBIndexInfo>emptyList(), 
                Collections.<DBTriggerInfo>emptyList(), Collections.<String>emptyList());
    }

    @Override
    public Type getType() {
        return type;
    }

    /**
     * @return The name of the schema.
     */
    @Override
    public String getSchema() {
        return schema;
    }

    @Override
    public String getName() {
        return name;
    }
    
    @Override
    public String schemaPlusTable() {
        // This string is what equals compares, ignoring case, and what hashCode lowercases.
        return SchemaQualifiedName.schemaPlusTable(schema, name);
    }

    @Override
    public String getSQL() {
        return sql;
    }

    @Override
    public boolean isReadOnly() {
        // Read-only status comes from the Type constant alone.
        return type.isReadOnly();
    }

    /**
     * Returns column object by its name.
     *
     * @param columnName
     * @return column object or <code>null</code>, if not found.
     */
    @Override
    public DBColInfo getColumn(String columnName) {
        // Linear, case-insensitive scan that returns the first match, so with columns "ID" and
        // "id" the earlier one wins.
        for (DBColInfo col : columns) {
            if (col.getColumnName().equalsIgnoreCase(columnName)) {
                return col;
            }
        }
        return null;
    }

    @Override
    public List<DBColInfo> getColumns() {
        // Null means the list was never set, which differs from the empty list of a lazy
        // placeholder.
        if (columns == null) {
            throw new IllegalStateException(NbBundle.getMessage(DBTableInfo.class, "EXC_colInfoNotCreatet"));
        }
        // A read-only view that still reflects the field's list.
        return Collections.unmodifiableList(columns);
    }

    @Override
    public DBTableInfo updateColumns(List<DBColInfo> cols) {
        // Copies first so this instance stays unchanged; the given list is stored as is.
        DBTableInfoImpl nue = copy();
        nue.columns = cols;
        return nue;
    }

    /**
     * @param columnNames
     * @return The unique constraint whose columns exactly match the given
     * column names, or <code>null</code>, if there is none.
     */
    @Override
    public DBConstraintInfo findUniqueConstraintNameForColumns(String[] columnNames) {
        // Compares as sets, so order and repeats don't matter but case does: wanted {A,B} matches
        // a constraint on [B,A] or [A,B,A], but not one on [A,B,C] or [a,b].
        Set<String> wanted = createSetFromArray(columnNames);
        for (DBConstraintInfo constraint : uniqueConstraints) {
            Set<String> test = createSetFromArray(constraint.getColumns());
            if (test.size() == wanted.size() && test.containsAll(wanted)) {
                return constraint;
            }
        }
        return null;
    }

    private Set<String> createSetFromArray(String[] items) {
        return new HashSet<>(Arrays.asList(items));
    }

    /**
     * Loads the imported foreign keys from the platform on first access,
     * if they are not set yet.
     */
    @Override
    public List<DBForeignKeyInfo> getImportedFKInfo() {
        // Null, not empty, triggers loading; the result is stored in the field, so later reads
        // reuse it.
        if (importedFKInfo == null) {
            if (dbPlatform != null) {
                // Whether node filtering is on decides if the platform may answer from its cache.
                boolean useCache = AbstractDatabasePlatform.isFilteringNodes();
                importedFKInfo = dbPlatform.buildImportedForeignKeyInfoForTable(schema, name, useCache);
            } else {
                // Without a platform the keys are fixed as empty, so this branch runs at most
                // once.
                importedFKInfo = Collections.<DBForeignKeyInfo>emptyList();
            }
        }
        return Collections.unmodifiableList(importedFKInfo);
    }

    @Override
    public List<DBForeignKeyInfo> getExportedFKInfo() {
        // Same load-on-first-read rule as getImportedFKInfo, using the platform's exported key
        // query.
        if (exportedFKInfo == null) {
            if (dbPlatform != null) {
                boolean useCache = AbstractDatabasePlatform.isFilteringNodes();
                exportedFKInfo = dbPlatform.buildExportedForeignKeyInfoForTable(schema, name, useCache);
            } else {
                exportedFKInfo = Collections.<DBForeignKeyInfo>emptyList();
            }
        }
        return Collections.unmodifiableList(exportedFKInfo);
    }

    @Override
    public List<DBConstraintInfo> getUniqueConstraints() {
        return Collections.unmodifiableList(uniqueConstraints);
    }

    @Override
    public DBTableInfo updateUniqueConstraintInfos(List<DBConstraintInfo> constraints) {
        // Stores the given list directly, unlike the foreign key and index updates, which copy
        // into a new ArrayList.
        DBTableInfoImpl nue = copy();
        nue.uniqueConstraints = constraints;
        return nue;
    }

    @Override
    public DBTableInfo updateImportedForeignKeys(List<DBForeignKeyInfo> pkKeys) {
        DBTableInfoImpl nue = copy();
        // Copied into a new ArrayList so later changes to the caller's list don't reach the new
        // instance; a null argument throws here.
        nue.importedFKInfo = new ArrayList<>(pkKeys);
        return nue;
    }

    @Override
    public DBTableInfo updateExportedForeignKeys(List<DBForeignKeyInfo> fkKeys) {
        DBTableInfoImpl nue = copy();
        nue.exportedFKInfo = new ArrayList<>(fkKeys);
        return nue;
    }

    @Override
    public List<DBIndexInfo> getIndexInfo() {
        return Collections.unmodifiableList(indexInfo);
    }

    @Override
    public DBTableInfo updateIndexInfos(List<DBIndexInfo> indexes) {
        DBTableInfoImpl nue = copy();
        nue.indexInfo = new ArrayList<>(indexes);
        return nue;
    }

    @Override
    public List<String> getPrimaryKeyColumns() {
        return Collections.unmodifiableList(primaryKeyColumns);
    }

    @Override
    public List<DBTriggerInfo> getTriggerInfo() {
        return Collections.unmodifiableList(triggerInfo);
    }

    @Override
    public String toString() {
        return "DBTableInfo{" + schemaPlusTable() + "," + (columns.isEmpty() ? "LAZY" //NOI18N
                :  "FULL") + "}"; //NOI18N
    }

    @Override
    public boolean equals(Object obj) {

        // The instanceof test runs first, so null returns false; any DBTableInfo, including a
        // proxy, can compare equal.
        if (!(obj instanceof DBTableInfo)) {
            return false;
        }
        if (obj == this) {
            return true;
        }

        DBTableInfo other = (DBTableInfo) obj;
        
        // Test hashCode first. could be a major speed up even if hashcode
        // is not a perfect mirror to the objects identity
        if (this.hashCode() != other.hashCode()) {
            // Unequal hash codes end the test early, before the list comparisons.
            return false;
        }

        // Test name, then columns
        if (!schemaPlusTable().equalsIgnoreCase(other.schemaPlusTable())) {
            return false;
        }
        // The field is compared with other.getColumns(), which for a proxy may load the full table
        // first.
        if (!columns.equals(other.getColumns())) {
            return false;
        }
        // Test in and export FKs, this could be improved by introducing
        // an underlying equals in DBForeignKeyInfo but a full resolving
        // of the references can be a performance issue, if not loaded
        // lazy
        if (importedFKInfo != other.getImportedFKInfo()
                && (importedFKInfo == null || other.getImportedFKInfo() == null
                || !importedFKInfo.equals(other.getImportedFKInfo()))) {
            // Reached when the imported key lists are neither the same object nor both non-null
            // and equal; calling other's getter may load its list from its platform.
            return false;
        }
        if (exportedFKInfo != other.getExportedFKInfo()
                && (exportedFKInfo == null || other.getExportedFKInfo() == null
                || !exportedFKInfo.equals(other.getExportedFKInfo()))) {
            // Same rule for exported keys.
            return false;
        }
        // Name, columns and foreign keys are considered to be enough for equals
        return true;
    }

    /**
     * XMLTransient: do not store the hashcode anywhere...
     */
    @XmlTransient
    private int hashCode = -1;

    @Override
    public int hashCode() {

        // -1 means no stored value; only then is the hash computed from the fields.
        if (hashCode != -1) {
            return hashCode;
        }

        // Lowercasing makes names that equals treats as the same, differing only in case, hash
        // alike.
        int hc = schemaPlusTable().toLowerCase().hashCode();
        // Each step shifts the running value left and XORs in the next list's hash: hc = 3 becomes
        // 96 after << 5, then 96 ^ 10 = 106 for a list hash of 10; bits shifted past 32 are
        // dropped.
        hc = (hc << 5) ^ columns.hashCode();
        // Big performance issue if not lazy, as this is used in 
        // hashing and loads the whole content of a db schema
        if (importedFKInfo != null) {
            // Reads the fields directly instead of the loading getters, so null lists are skipped
            // rather than fetched.
            hc = (hc << 3) ^ importedFKInfo.hashCode();
        }
        if (exportedFKInfo != null) {
            hc = (hc << 3) ^ exportedFKInfo.hashCode();
        }
        if (indexInfo != null) {
            hc = (hc << 3) ^ indexInfo.hashCode();
        }
        return hc;
    }
}

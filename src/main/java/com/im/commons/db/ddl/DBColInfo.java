/*
 * Models one table column as a JAXB-mapped, serializable value: a native type, name, nullability,
 * default, implementation kind, a text-index flag and a free-form string property map. Property
 * edits never mutate the instance; updateProperty and removeProperty copy the map and pass it to
 * updateProperties, which builds a new column around it. addToModel and removeFromModel rebuild
 * the cached table set for the parent, swapping in a table whose column list gains or loses this
 * column, and write the result back to the cache. Equality and hashing compare the column name
 * ignoring case.
 */
package com.im.commons.db.ddl;

import com.im.commons.db.ddl.tablesets.TableSetInfo;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents a column of a database table.
 *
 */
@XmlRootElement(name = "column")
@XmlAccessorType(XmlAccessType.FIELD)
public class DBColInfo implements AbstractInfo, Serializable {
    
    /**
     * Property-name keys; of these, only PROP_COLUMN_DEFINITION is used in this class, where the
     * constructor marks it read-only.
     */
    public static final String PROP_COLUMN_NAME = "columnName";
    public static final String PROP_JDBC_TYPE = "jdbcType";
    public static final String PROP_SCALE = "scale";
    public static final String PROP_LENGTH = "length";
    public static final String PROP_REQUIRED = "required";
    public static final String PROP_DEFAULT_VALUE = "defaultValue";
    public static final String PROP_COLUMN_DEFINITION = "columnDefinition";
    public static final String PROP_FIELD = "field";
    public static final String PROP_CHEMICAL_TERMS_FORMULA = "chemicalTermsFormula";
    
    /**
     * Whether the column is an ordinary table column or a pseudo column; stored as the implType
     * attribute and carried into every copy made by updateProperties.
     */
    public static enum ImplementationType {

        STANDARD_COLUMN, PSEUDO_COLUMN
    }
    /**
     * The native column type
     */
    @XmlElement(name = "nativeType", type = AbstractDBInfo.PlatformNativeType.class)
    private DBDatabaseInfo.NativeType type;
    /**
     * The column name
     */
    @XmlAttribute(name = "name")
    private String columnName;
    /**
     * Indicates if the column is required (not null)
     */
    @XmlAttribute
    private boolean required;
    /**
     * The default string value of the column
     */
    @XmlAttribute(name = "default")
    private String colDefaultValue;
    /**
     * Indicates if the column is a standard column or a pseudo column
     */
    @XmlAttribute(name = "implType")
    private ImplementationType implementationType;
    /**
     * Indicates if there is an oracle text index present on this column.
     */
    @XmlAttribute
    private boolean oracleTextIndexPresent;
    /**
     * Arbitrary string properties, mapped to XML through MapXmlAdapter; the update methods replace
     * the whole map rather than editing it.
     */
    @XmlElement(name = "props")
    @XmlJavaTypeAdapter(MapXmlAdapter.class)
    private Map<String, String> properties = new HashMap<String, String>();
    /**
     * Contains list of read only properties
     */
    @XmlTransient
    private Set<String> readOnlyProperties = new HashSet<String>();
    /**
     * Excluded from XML; the listener methods below do nothing while it is null.
     */
    @XmlTransient
    private PropertyChangeSupport propChangeSupport;

    /**
     * for JAXB
     */
    public DBColInfo() {

        // Every instance, including ones built by JAXB, starts with the column definition marked
        // read-only.
        setPropertyReadOnly(PROP_COLUMN_DEFINITION, true);
    }

    public DBColInfo(String colName, DBDatabaseInfo.NativeType type, boolean required,
            String def, ImplementationType implementationType) {
        // Chains to the no-arg constructor so the read-only default is applied before the fields
        // are set.
        this();
        this.columnName = colName;
        this.type = type;
        this.required = required;
        this.colDefaultValue = def;
        this.implementationType = implementationType;
    }

    public DBColInfo(String colName, DBDatabaseInfo.NativeType type, boolean required,
            String def, ImplementationType implementationType,
            boolean oracleTextIndexPresent) {
        this(colName, type, required, def, implementationType);
        this.oracleTextIndexPresent = oracleTextIndexPresent;
    }

    public String getProperty(String key) {
        return this.properties.get(key);
    }
    
    /**
     * Returns a new column with the same core fields and the given map as its properties; this
     * instance is left unchanged.
     */
    public DBColInfo updateProperties(Map<String, String> nue) {
        DBColInfo clone = new DBColInfo(this.columnName, this.type, this.required,
                this.colDefaultValue, this.implementationType, this.oracleTextIndexPresent);
        // The read-only set is shared by reference, so later setPropertyReadOnly calls on either
        // column are seen by both.
        clone.readOnlyProperties = this.readOnlyProperties;
        // The caller's map is stored as is, without a copy.
        clone.properties = nue;
        return clone;
    }

    public DBColInfo updateProperty(String key, String value) {
        // Copies the current map so the original column keeps its properties; for example {a=1}
        // with key b and value 2 yields a new column holding {a=1, b=2}.
        Map<String, String> clone = new HashMap<String, String>();
        clone.putAll(this.properties);
        clone.put(key, value);
        return updateProperties(clone);
    }
    
    public DBColInfo removeProperty(String key) {
        // Same copy-then-replace pattern; removing an absent key still returns a new column with
        // equal properties.
        Map<String, String> clone = new HashMap<String, String>();
        clone.putAll(this.properties);
        clone.remove(key);
        return updateProperties(clone);
    }    
    
    public String getColumnName() {
        return this.columnName;
    }

    /**
     * Delegates to the native type, so this and the length, scale and column-type getters require
     * a non-null type.
     */
    public int getJdbcType() {
        return this.type.getJdbcType();
    }

    public DBDatabaseInfo.NativeType getNativeType() {
        return type;
    }

    public int getLength() {
        return this.type.getLength();
    }

    public DBDatabaseInfo.ColumnSQLType getColumnType() {
        return type.getColumnType();
    }

    public int getScale() {
        return this.type.getScale();
    }

    public String getColumnDefinition() {
        // Unlike the other type getters, a missing native type yields null here, which keeps
        // toString usable.
        if (this.type == null) {
            return null;
        }
        return this.type.columnDefinition();
    }

    public boolean isRequired() {
        return this.required;
    }

    public String getDefaultValue() {
        return this.colDefaultValue;
    }

    public ImplementationType getImplementationType() {
        return this.implementationType;
    }

    public boolean isOracleTextIndexPresent() {
        return this.oracleTextIndexPresent;
    }

    public DBDatabaseInfo.ResizingSupported getResizingSupported() {
        DBDatabaseInfo.ResizingSupported val;
        // Checks run from broadest to narrowest: an unsupported type is UNKNOWN whatever its
        // resize flags; a supported, resizable but not rescalable type gives LENGTH_ONLY.
        if (this.type.isSupported()) {
            if (this.type.isResizingSupported()) {
                if (this.type.isRescalingSupported()) {
                    val = DBDatabaseInfo.ResizingSupported.LENGTH_AND_SCALE;
                } else {
                    val = DBDatabaseInfo.ResizingSupported.LENGTH_ONLY;
                }
            } else {
                val = DBDatabaseInfo.ResizingSupported.NOT_ALLOWED;
            }
        } else {
            val = DBDatabaseInfo.ResizingSupported.UNKNOWN;
        }
        return val;
    }

    public String getColumnDefinitionMesageFormat() {
        return type.getColumnDefinitionMesageFormat();
    }

    public boolean isPropertyReadOnly(String propName) {
        return this.readOnlyProperties.contains(propName);
    }

    /**
     * Final because the constructor calls it; adding a name already present or removing an absent
     * one changes nothing.
     */
    public final void setPropertyReadOnly(String propName, boolean b) {
        if (b) {
            if (!readOnlyProperties.contains(propName)) {
                readOnlyProperties.add(propName);
            }
        } else {
            if (readOnlyProperties.contains(propName)) {
                readOnlyProperties.remove(propName);
            }
        }
    }

    @Override
    public void addToModel(String parentID, DBItemsCache dbItemsCache) {
        // The table set is found by the full parent name, and the table inside it must match that
        // same name ignoring case.
        TableSetInfo tsi = dbItemsCache.getTableSetInfo(parentID);
        DBTableInfo[] old = tsi.getTableInfos();
        // Builds a parallel array so the cached set is replaced, not modified; tables with other
        // names are copied over unchanged.
        DBTableInfo[] nue = new DBTableInfo[old.length];
        int i = 0;
        for (DBTableInfo ti : old) {

            if (ti.schemaPlusTable().equalsIgnoreCase(parentID)) {
                List<DBColInfo> cols = new ArrayList<DBColInfo>();
                cols.addAll(ti.getColumns());
                // Appends without checking for an existing column of the same name, so adding
                // twice gives two entries.
                cols.add(this);
                DBTableInfo nueTInfo = ti.updateColumns(cols);
                nue[i] = nueTInfo;
            } else {
                nue[i] = ti;
            }
            i++;
        }
        TableSetInfo updated = tsi.updateTableInfos(nue);
        // Storing the rebuilt set is what makes the change visible through the cache.
        dbItemsCache.addTableSetInfo(updated);
    }

    @Override
    public void removeFromModel(String parentID, DBItemsCache dbItemsCache) {
        TableSetInfo tsi = dbItemsCache.getTableSetInfo(parentID);
        DBTableInfo[] old = tsi.getTableInfos();
        DBTableInfo[] nue = new DBTableInfo[old.length];
        int i = 0;
        for (DBTableInfo ti : old) {
            if (ti.schemaPlusTable().equalsIgnoreCase(parentID)) {
                List<DBColInfo> cols = new ArrayList<DBColInfo>();
                for (DBColInfo col : ti.getColumns()) {
                    // Matches by name only, ignoring case, so every column named like this one is
                    // dropped whatever its type; if none match, the table is rebuilt with the same
                    // columns.
                    if (!this.getColumnName().equalsIgnoreCase(col.getColumnName())) {
                        cols.add(col);
                    }
                }
                DBTableInfo nueTInfo = ti.updateColumns(cols);
                nue[i] = nueTInfo;
            } else {
                nue[i] = ti;
            }
            i++;
        }
        TableSetInfo updated = tsi.updateTableInfos(nue);
        dbItemsCache.addTableSetInfo(updated);
    }

    /**
     * Remove a listener to the changes to this column.
     *
     * @param listener The PropertyChangeListener to be removed
     */
    public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
        if (propChangeSupport != null) {
            propChangeSupport.removePropertyChangeListener(listener);
        }
    }

    /**
     * Events reach listeners only once a PropertyChangeSupport has been assigned; until then the
     * call does nothing.
     */
    protected void firePropertyChange(String propertyName,
            Object oldValue, Object newValue) {
        if (propChangeSupport != null) {
            propChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DBColInfo other = (DBColInfo) obj;
        // Type and default compare with equals and the name ignoring case; properties,
        // implementation type and the read-only set take no part in equality.
        if (this.type != other.type && (this.type == null || !this.type.equals(other.type))) {
            return false;
        }
        if ((this.columnName == null) ? (other.columnName != null) : !this.columnName.equalsIgnoreCase(other.columnName)) {
            return false;
        }
        if (this.required != other.required) {
            return false;
        }
        if (this.oracleTextIndexPresent != other.oracleTextIndexPresent) {
            return false;
        }
        if (this.colDefaultValue != other.colDefaultValue && (this.colDefaultValue == null || !this.colDefaultValue.equals(other.colDefaultValue))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // Each part folds in as hash = 29 * hash + part, starting from 5; the name is lowercased
        // so names equal ignoring case hash alike, matching equals.
        hash = 29 * hash + (this.type != null ? this.type.hashCode() : 0);
        hash = 29 * hash + (this.columnName != null ? this.columnName.toLowerCase().hashCode() : 0);
        hash = 29 * hash + (this.required ? 1 : 0);
        hash = 29 * hash + (this.oracleTextIndexPresent ? 1 : 0);
        hash = 29 * hash + (this.colDefaultValue != null ? this.colDefaultValue.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        // Goes through getColumnDefinition, which tolerates a null type.
        return "DBColInfo [name=" + columnName + " def =" + getColumnDefinition() + "]";
    }
}

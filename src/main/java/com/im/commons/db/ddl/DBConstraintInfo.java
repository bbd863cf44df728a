/*
 * Describes a named table constraint by its type, the ordered column names it covers and an
 * optional index name, mapped to XML by JAXB. addToModel and removeFromModel rebuild the cached
 * table set for the parent, swapping in a table whose unique-constraint list gains or loses this
 * constraint, and store the set back in the cache. Equality uses the name ignoring case plus the
 * exact column sequence.
 */
package com.im.commons.db.ddl;

import com.im.commons.db.ddl.tablesets.TableSetInfo;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the info of a (unique) constraint from a table.
 * @see AbstractInfo
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DBConstraintInfo implements AbstractInfo, Serializable {

    /**
     * Appears in the XML schema as constraint-type; the two-argument constructor leaves the type
     * null.
     */
    @XmlType(name = "constraint-type")
    public static enum Type {

        P,
        U,
        C,
        R,
        UNKNOWN
    }
    /**
     * The constraint name
     */
    @XmlAttribute
    private String constraintName;
    /**
     * The columns names that make up the constraint.
     */
    @XmlElement(name = "columnName")
    private String[] columnNames;
    /**
     * The index name
     */
    @XmlAttribute
    private String indexName;
    /**
     * The constraint type
     */
    @XmlAttribute
    private Type type;

    /**
     * for JAXB
     */
    public DBConstraintInfo() {
    }


    public DBConstraintInfo(String constraintName, String[] columns) {
        this.constraintName = constraintName;
        this.columnNames = columns;
    }

    public DBConstraintInfo(String constraintName, Type type, String[] columns, String indexName) {
        this.constraintName = constraintName;
        this.type = type;
        this.columnNames = columns;
        this.indexName = indexName;
    }

    public String[] getColumns() {
        return columnNames;
    }

    /**
     * Replaces the column array; like the constructors and getColumns, it keeps the array by
     * reference.
     */
    public void setColumns(String[] columns) {
        this.columnNames = columns;
    }

    public String getConstraintName() {
        return constraintName;
    }

    public String getIndexName() {
        return indexName;
    }

    public Type getType() {
        return type;
    }


    @Override
    public void addToModel(String parentID, DBItemsCache dbItemsCache) {
        TableSetInfo tsi = dbItemsCache.getTableSetInfo(parentID);
        DBTableInfo[] old = tsi.getTableInfos();
        DBTableInfo[] nue = new DBTableInfo[old.length];
        int i = 0;
        for (DBTableInfo ti : old) {

            // Only the table whose schema-qualified name equals the parent name ignoring case
            // receives the constraint, and it is appended even if one with the same name already
            // exists.
            if (ti.schemaPlusTable().equalsIgnoreCase(parentID)) {
                List<DBConstraintInfo> constraints = new ArrayList<DBConstraintInfo>();
                constraints.addAll(ti.getUniqueConstraints());
                constraints.add(this);
                DBTableInfo nueTInfo = ti.updateUniqueConstraintInfos(constraints);
                nue[i] = nueTInfo;
            } else {
                nue[i] = ti;
            }
            i++;
        }
        TableSetInfo updated = tsi.updateTableInfos(nue);
        dbItemsCache.addTableSetInfo(updated);
    }

    @Override
    public void removeFromModel(String parentID, DBItemsCache dbItemsCache
            ) {
        TableSetInfo tsi = dbItemsCache.getTableSetInfo(parentID);
        DBTableInfo[] old = tsi.getTableInfos();
        DBTableInfo[] nue = new DBTableInfo[old.length];
        int i = 0;
        for (DBTableInfo ti : old) {

            if (ti.schemaPlusTable().equalsIgnoreCase(parentID)) {
                List<DBConstraintInfo> constraints = new ArrayList<DBConstraintInfo>();
                for (DBConstraintInfo constraint : ti.getUniqueConstraints()) {
                    // Drops every constraint whose name matches this one ignoring case; assumes
                    // each stored constraint has a name.
                    if (!constraint.getConstraintName().equalsIgnoreCase(constraintName)) {
                        constraints.add(constraint);
                    }
                }
                DBTableInfo nueTInfo = ti.updateUniqueConstraintInfos(constraints);
                nue[i] = nueTInfo;
            } else {
                nue[i] = ti;
            }
            i++;
        }
        TableSetInfo updated = tsi.updateTableInfos(nue);
        dbItemsCache.addTableSetInfo(updated);
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("Constraint [name=").append(constraintName).append(" type=").append(type).append(" index=").append(indexName).append(" columns=");
        // A null column array prints as a placeholder; for example name PK1, type P, no index and
        // columns [ID, CODE] prints Constraint [name=PK1 type=P index=null columns=ID,CODE].
        if (columnNames == null) {
            buf.append("<no columns>");
        } else {
            for (int i = 0; i < columnNames.length; i++) {
                if (i > 0) {
                    buf.append(",");
                }
                buf.append(columnNames[i]);
            }
        }
        buf.append("]");
        return buf.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DBConstraintInfo)) {
            return false;
        }
        DBConstraintInfo other = (DBConstraintInfo) obj;
        // Names compare ignoring case but columns compare exactly and in order, so [A, B] and [B,
        // A] differ; type and index name are ignored, and both sides need a name and a column
        // array.
        if (other.getConstraintName().equalsIgnoreCase(constraintName) &&
            other.getColumns().length == columnNames.length) {
            String[] otherCols = other.getColumns();
            for (int i = 0; i < columnNames.length; i++) {
                if (!columnNames[i].equals(otherCols[i])) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Lowercases the name to stay consistent with equals; each column shifts the value left 3
        // bits and xors its hash, so with one column A the result is ((h << 5) << 3) ^ 65, where h
        // is the lowercased name's hash.
        int v = constraintName.toLowerCase().hashCode() << 5;
        for (String columnName : columnNames) {
            v <<= 3;
            v ^= columnName.hashCode();
        }
        return v;
    }
}

/*
 * Describes one foreign key, linking a key name and columns on a referenced ("pk") table to a name
 * and columns on a referencing ("fk") table, along with its update and delete actions, and is
 * bound to XML through its fields. Equality and hashing use only the two key names and the two
 * column arrays, all compared without regard to case. addToModel and removeFromModel rebuild the
 * cached TableSetInfo for each side. The pk table's exported list and the fk table's imported list
 * are edited, and each rebuilt set is written back into the DBItemsCache.
 */
package com.im.commons.db.ddl;

import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * With FIELD access, JAXB reads and writes the private fields directly, so the fields need no
 * setters or getters to be serialized.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DBForeignKeyInfo implements AbstractInfo, Serializable{
    
    @XmlAttribute
    private String pkName;
    @XmlAttribute
    private String fkName;
    @XmlAttribute
    private String pkSchemaName;
    @XmlAttribute
    private String fkSchemaName;
    @XmlAttribute
    private String pkTableName;
    @XmlAttribute
    private String fkTableName;
    
    /**
     * Each array entry is written as its own repeated fkColumnName element. The order of the
     * entries matters, because equals and hashCode compare by position.
     */
    @XmlElement(name="fkColumnName")
    private String[] fkColumnNames;
    @XmlElement(name="pkColumnName")
    private String[] pkColumnNames;
    
    /**
     * The two actions take no part in equals or hashCode, so keys that differ only in their
     * actions count as equal.
     */
    @XmlAttribute
    private String updateAction;
    @XmlAttribute
    private String deleteAction;

    public void setPkSchemaName(String pkSchemaName) {
        this.pkSchemaName = pkSchemaName;
    }

    public String getPkSchemaName() {
        return pkSchemaName;
    }

    public void setFkSchemaName(String fkSchemaName) {
        this.fkSchemaName = fkSchemaName;
    }

    public String getFkSchemaName() {
        return fkSchemaName;
    }

    public String getPkTableName() {
        return pkTableName;
    }

    public void setPkTableName(String pkTableName) {
        this.pkTableName = pkTableName;
    }

    public String getFkTableName() {
        return fkTableName;
    }

    public void setFkTableName(String fkTableName) {
        this.fkTableName = fkTableName;
    }

    /**
     * The schema and table names are not compared. A key is identified only by fkName, pkName and
     * the ordered column lists.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DBForeignKeyInfo)) {
            return false;
        }
        DBForeignKeyInfo other = (DBForeignKeyInfo) obj;
        return
                equals(getFkName(),other.getFkName()) &&
                equals(getPkName(),other.getPkName()) &&
                equals(getFkColumnNames(), other.getFkColumnNames()) &&
                equals(getPkColumnNames(), other.getPkColumnNames());
    }

    /**
     * The lengths are compared first, then each position ignoring case. For example, {"ID","CODE"}
     * equals {"id","code"} but not {"code","id"}.
     */
    private boolean equals(String[] arr1, String[] arr2) {
        if (arr1.length != arr2.length) {
            return false;
        }
        for (int i = 0; i < arr1.length; i++) {
            if (!arr1[i].equalsIgnoreCase(arr2[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null matches only null. Otherwise the comparison ignores case, so "FK_A" equals "fk_a".
     */
    private boolean equals(String s1, String s2) {
        return s1==null?s2==null:s1.equalsIgnoreCase(s2);
    }

    /**
     * Each name is lowercased before hashing, which keeps this consistent with the
     * case-insensitive array equals. Every name shifts the total left by 4 bits, so after eight
     * more names an earlier name's bits have all been shifted out of the int.
     */
    private int hashCode(String[] names) {
        int val = 0x555555;
        for (String s : names) {
            val = (val << 4) ^ s.toLowerCase().hashCode();
        }
        return val;
    }

    @Override
    public int hashCode() {
        int value =0;
        if (getFkName() != null) {
            value = getFkName().toLowerCase().hashCode();
        }
        value <<= 3;
        if (getPkName() != null) {
            value ^= getPkName().toLowerCase().hashCode();
        }
        // The fk column hash is shifted 3 bits before mixing, so swapping the fk and pk column
        // arrays usually gives a different value.
        value = (value << 3) ^ (hashCode(getFkColumnNames()) << 3) ^ hashCode(getPkColumnNames());
        return value;
    }

    public String getPkName() {
        return pkName;
    }

    public void setPkName(String pkName) {
        this.pkName = pkName;
    }

    public String getFkName() {
        return fkName;
    }

    public void setFkName(String fkName) {
        this.fkName = fkName;
    }

    public String[] getFkColumnNames() {
        return fkColumnNames;
    }

    public void setFkColumnNames(String[] fkColumnNames) {
        this.fkColumnNames = fkColumnNames;
    }

    public String[] getPkColumnNames() {
        return pkColumnNames;
    }

    public void setPkColumnNames(String[] pkColumnNames) {
        this.pkColumnNames = pkColumnNames;
    }

    public String getUpdateAction() {
        return updateAction;
    }

    public void setUpdateAction(String updateAction) {
        this.updateAction = updateAction;
    }

    public String getDeleteAction() {
        return deleteAction;
    }

    public void setDeleteAction(String deleteAction) {
        this.deleteAction = deleteAction;
    }

    /**
     * parentID is not used; both table locations come from the key's own fields. For a key that
     * refers to its own table, both calls update that same table.
     */
    @Override
    public void addToModel(String parentID, DBItemsCache dbItemsCache) {
        addImportedExportedFk(getPkSchemaName(),getPkTableName(), dbItemsCache, false);
        addImportedExportedFk(getFkSchemaName(),getFkTableName(), dbItemsCache, true);
    }

    @Override
    public void removeFromModel(String parentID, DBItemsCache cache) {
        removeImportedExportedFk(getPkSchemaName(),getPkTableName(), cache, false);
        removeImportedExportedFk(getFkSchemaName(),getFkTableName(), cache, true);
    }

    /**
     * This finds the set holding the table and copies its tables into a new array. Only a table
     * whose schema-qualified name matches, ignoring case, gets a new key list. contains uses
     * equals, so if an equal key is already present, this one is not added and the stored key
     * keeps its own actions.
     */
    private void addImportedExportedFk(String schema, String table, DBItemsCache dbItemsCache, boolean imported) {
        TableSetInfo tsi = dbItemsCache.getTableSetInfo(schema,table);
        DBTableInfo[] old = tsi.getTableInfos();
        DBTableInfo[] nue = new DBTableInfo[old.length];
        String schemaPlusTable = SchemaQualifiedName.schemaPlusTable(schema,table);
        for (int i = 0; i < old.length; i++) {
            DBTableInfo ti = old[i];
            if (ti.schemaPlusTable().equalsIgnoreCase(schemaPlusTable)) {
                List<DBForeignKeyInfo> pkKeys = new ArrayList<DBForeignKeyInfo>();
                pkKeys.addAll(imported ? ti.getImportedFKInfo() : ti.getExportedFKInfo());
                if(!pkKeys.contains(this))
                    pkKeys.add(this);
                if (imported) {
                    nue[i] = ti.updateImportedForeignKeys(pkKeys);
                } else {
                    nue[i] = ti.updateExportedForeignKeys(pkKeys);
                }
            } else {
                nue[i] = ti;
            }
        }
        TableSetInfo updated = tsi.updateTableInfos(nue);

        // Only the rebuilt set, written back here, carries the new key list. Without this step,
        // the change would stay outside the cache.
        dbItemsCache.addTableSetInfo(updated);
    }

    /**
     * Unlike the add path, a missing table set here raises an IllegalStateException.
     */
    private void removeImportedExportedFk(String schema, String table, DBItemsCache dbItemsCache, boolean imported) {
        TableSetInfo tsi = dbItemsCache.getTableSetInfo(schema,table);
        if (tsi == null) {
            throw new IllegalStateException("TableSetInfo not found for " + schema + '.' + table);
        }
        DBTableInfo[] old = tsi.getTableInfos();
        DBTableInfo[] nue = new DBTableInfo[old.length];
        String schemaPlusTable = SchemaQualifiedName.schemaPlusTable(schema,table);
        for (int i = 0; i < old.length; i++) {
            DBTableInfo ti = old[i];
            if (ti.schemaPlusTable().equalsIgnoreCase(schemaPlusTable)) {
                List<DBForeignKeyInfo> pkKeys = new ArrayList<DBForeignKeyInfo>();
                pkKeys.addAll(imported ? ti.getImportedFKInfo() : ti.getExportedFKInfo());
                // List.remove drops the first element equal to this key by names and columns, not
                // by identity. Because the add path skips duplicates, that leaves no equal key
                // behind.
                pkKeys.remove(this);
                if (imported) {
                    nue[i] = ti.updateImportedForeignKeys(pkKeys);
                } else {
                    nue[i] = ti.updateExportedForeignKeys(pkKeys);
                }
            } else {
                nue[i] = ti;
            }
        }
        TableSetInfo updated = tsi.updateTableInfos(nue);

        dbItemsCache.addTableSetInfo(updated);
    }
}

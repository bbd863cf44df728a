/*
 * Base class for a group of database tables treated as one unit. It holds the ordered table-info
 * array, whose entry 0 names the set, and leaves the type tag, joins and cloning to subclasses.
 * Changing the tables goes through clone plus array replacement, so callers receive a new object
 * instead of an altered one. Each set registers itself in a DBItemsCache model and builds a
 * uniform toString that subclasses extend through buildToString.
 */
package com.im.commons.db.ddl.tablesets;

import com.im.commons.db.ddl.AbstractInfo;
import com.im.commons.db.ddl.DBItemsCache;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.DBTableInfoImpl;
import com.im.commons.db.ddl.DBTableInfoProxy;
import com.im.commons.db.dml.SQLJoin;
import com.im.commons.db.util.SchemaQualifiedName;

import jakarta.xml.bind.annotation.XmlElement;

import java.io.Serializable;
import java.util.Arrays;

public abstract class TableSetInfo implements AbstractInfo, Serializable {

    /**
     * Each table is one "tableinfo" XML element, and unmarshalling creates DBTableInfoImpl
     * instances.
     */
    @XmlElement(name = "tableinfo", type = DBTableInfoImpl.class)
    protected DBTableInfo[] tableInfos;

    protected TableSetInfo() {
    }

    /**
     * The array is stored as passed, so if a caller hands in an existing array, later changes to
     * that array show through here.
     */
    protected TableSetInfo(DBTableInfo... tableInfos) {
        this.tableInfos = tableInfos;
    }

    public String schemaPlusTable() {
        return tableInfos[0].schemaPlusTable();
    }

    public abstract String getType();

    public SchemaQualifiedName[] getTableNames() {
        SchemaQualifiedName[] names = new SchemaQualifiedName[tableInfos.length];
        // Builds new name objects from each table's schema and name on every call, in table order.
        for (int i = 0; i < names.length; ++i) {
            names[i] = new SchemaQualifiedName(tableInfos[i].getSchema(), tableInfos[i].getName());
        }
        return names;
    }

    /**
     * Returns a copy of the table infos array.
     *
     * @return copy of the table infos
     */
    public final DBTableInfo[] getTableInfos() {
        DBTableInfo[] result = new DBTableInfo[tableInfos.length];
        System.arraycopy(tableInfos, 0, result, 0, tableInfos.length);
        return result;
    }

    public TableSetInfo updateTableInfos(DBTableInfo... tInfos) {
        // clone copies every table info, then those copies are replaced by tInfos, which is stored
        // as passed. The receiver is left unchanged.
        TableSetInfo nue = clone();
        nue.tableInfos = tInfos;
        return nue;
    }

    /**
     * Loads the actual table info of lazy proxies, together with their foreign key info.
     */
    public void updateLazyTableInfos() {
        for (DBTableInfo info : tableInfos) {
            if (info instanceof DBTableInfoProxy) {
                ((DBTableInfoProxy) info).loadIfLazy();
            }
            // The return values are ignored because these calls are made only for their loading
            // effect.
            info.getExportedFKInfo();
            info.getImportedFKInfo();
        }
    }


    public TableSetInfo updateTableInfosRemoveProxies() {
        DBTableInfo[] impls = new DBTableInfo[tableInfos.length];

        for (int i = 0; i < tableInfos.length; i++) {
            DBTableInfo info = tableInfos[i];
            if (info instanceof DBTableInfoProxy) {
                // Each proxy is replaced by its backing implementation and other entries are kept.
                // Because the result goes through updateTableInfos, the receiver still holds its
                // proxies.
                impls[i] = ((DBTableInfoProxy) info).getImpl();
            } else {
                impls[i] = info;
            }
        }
        return updateTableInfos(impls);
    }


    public abstract SQLJoin[] getJoins();

    @Override
    public abstract TableSetInfo clone();

    @Override
    public void addToModel(String parentID, DBItemsCache cache) {
        // parentID is not used, so the set registers itself with the cache no matter where it sits
        // in the model.
        cache.addTableSetInfo(this);
    }

    @Override
    public void removeFromModel(String parentID, DBItemsCache cache) {
        cache.removeTableSetInfo(this);
    }

    protected void buildToString(StringBuilder builder) {

    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(super.toString());
        builder.append("[type=").append(getType());
        builder.append("; tables=").append(Arrays.asList(getTableNames()));
        builder.append("; ");
        // The base hook appends nothing, so a set without extra fields ends its summary with ";
        // ]".
        buildToString(builder);
        builder.append("]");
        return builder.toString();
    }
}

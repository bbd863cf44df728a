/*
 * Describes a JChem property table set, tagged "jchempropertytable", made of the property table
 * alone or the property table followed by a cache registration table.
 */
package com.im.commons.db.ddl.tablesets;

import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.dml.SQLJoin;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class JChemPropertyTableSetInfo extends TableSetInfo {

    public final static String TABLE_TYPE = "jchempropertytable";

    protected JChemPropertyTableSetInfo() {
    }

    JChemPropertyTableSetInfo(DBTableInfo propTable, DBTableInfo cacheRegistrationTable) {
        super(propTable, cacheRegistrationTable);
    }

    JChemPropertyTableSetInfo(DBTableInfo propTable) {
        super(propTable);
    }

    @Override
    public String getType() {
        return TABLE_TYPE;
    }

    @Override
    public SQLJoin[] getJoins() {
        // Has a single slot even when the cache registration table is present as entry 1.
        return new SQLJoin[]{SQLJoin.NO_JOIN};
    }

    @Override
    public JChemPropertyTableSetInfo clone() {
        // Starts from the no-arg constructor and assigns tableInfos directly, copying each entry,
        // so it works for both the one-table and the two-table form.
        JChemPropertyTableSetInfo nue = new JChemPropertyTableSetInfo();
        nue.tableInfos = new DBTableInfo[tableInfos.length];
        for (int i = 0; i < tableInfos.length; ++i) {
            nue.tableInfos[i] = tableInfos[i].copy();
        }
        return nue;
    }
}

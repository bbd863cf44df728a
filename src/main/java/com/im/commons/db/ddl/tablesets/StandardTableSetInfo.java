/*
 * Describes a set made of a single ordinary table, tagged "std", with only a root join.
 */
package com.im.commons.db.ddl.tablesets;

import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.dml.SQLJoin;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class StandardTableSetInfo extends TableSetInfo {

    public final static String TABLE_TYPE = "std";


    protected StandardTableSetInfo() {
    }

    StandardTableSetInfo(DBTableInfo dBTableInfo) {
        super(dBTableInfo);
    }

    @Override
    public String getType() {
        return TABLE_TYPE;
    }

    @Override
    public SQLJoin[] getJoins() {
        return new SQLJoin[]{SQLJoin.NO_JOIN};
    }

    @Override
    public StandardTableSetInfo clone() {
        // Copies only entry 0, which matches the one-element array the constructor creates, so
        // this works only while the set holds one table.
        StandardTableSetInfo nue = new StandardTableSetInfo(tableInfos[0].copy());
        return nue;
    }
}

/*
 * Describes a cartridge-indexed JChem base table, tagged "cart/jcb". It keeps the JChem table at
 * entry 0 and returns the same two-slot joins and "table." property prefix as the plain JChem base
 * set, so the two kinds resolve property names for a given table the same way. The extra data it
 * carries is the index name.
 */
package com.im.commons.db.ddl.tablesets;

import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.dml.SQLJoin;
import com.im.commons.db.util.SchemaQualifiedName;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class JChemCartridgeJChemBaseTableSetInfo extends JChemCartridgeAbstractTableSetInfo {

    public static final String TABLE_TYPE = "cart/jcb";

    protected JChemCartridgeJChemBaseTableSetInfo() {
    }

    JChemCartridgeJChemBaseTableSetInfo(DBTableInfo[] tableInfos,
                                        String structureColumnName,
                                        SchemaQualifiedName propertyTable,
                                        int numberOfInts,
                                        int numberOfOnes,
                                        int numberOfEdges,
                                        int contents,
                                        String tableVersion,
                                        boolean absoluteStereo,
                                        boolean tautomerDuplicateChecking,
                                        String standardizerConfig,
                                        String indexName) {
        super(tableInfos, structureColumnName, propertyTable, numberOfInts, numberOfOnes, numberOfEdges, contents, tableVersion, absoluteStereo, tautomerDuplicateChecking, standardizerConfig, indexName);
    }

    @Override
    public String getType() {
        return TABLE_TYPE;
    }

    @Override
    public SQLJoin[] getJoins() {
        // Entry 0 is the root with NO_JOIN and the second slot is null, matching the plain JChem
        // base set.
        return new SQLJoin[]{SQLJoin.NO_JOIN, null};
    }

    @Override
    public int getJChemTableIndex() {
        return 0;
    }

    @Override
    public String getPropertyNamePrefixForJChemBaseTableInPropertyTable() {
        // Uses the same "table." prefix as JChemBaseTableSetInfo, unlike the "idxtable." prefix of
        // the standard cartridge set.
        return "table." + getJChemTableInfo().schemaPlusTable() + ".";
    }


    @Override
    public TableSetInfo clone() {
        // Each pass reads through getTableInfos(), which copies the whole array every time, but
        // element i is the same object as tableInfos[i], so each copy() call acts on the same
        // source.
        DBTableInfo[] clonedInfos = new DBTableInfo[tableInfos.length];
        for (int i = 0; i < tableInfos.length; ++i) {
            clonedInfos[i] = getTableInfos()[i].copy();
        }
        // tableType goes into the constructor's contents slot and indexName is carried over, so
        // the clone matches the original field for field except for the copied table infos.
        JChemCartridgeJChemBaseTableSetInfo nue = new JChemCartridgeJChemBaseTableSetInfo(clonedInfos,
                structureColumnName, propertyTable, numberOfInts, numberOfOnes, numberOfEdges, tableType,
                tableVersion, absoluteStereo, tautomerDuplicateChecking, standardizerConfig, indexName);
        return nue;
    }
}

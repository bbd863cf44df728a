/*
 * Describes a cartridge set that keeps structures in a regular table at entry 0 and uses a
 * separate index table, with entry 1 serving as the JChem table. It builds one SQL join from the
 * source table's row id to the index table's RID column, caches it in a field that XML skips, and
 * returns it at position 1 of getJoins. The set is tagged "cart/std", its property names use the
 * "idxtable." prefix, and it adds a duplicate-filtering flag and the index table name.
 */
package com.im.commons.db.ddl.tablesets;

import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.dml.SQLJoin;
import com.im.commons.db.dml.TableColumn;
import com.im.commons.db.dml.TableDefinition;
import com.im.commons.db.util.SchemaQualifiedName;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.sql.Types;
import java.util.Collections;

@XmlRootElement
public class JChemCartridgeStandardTableSetInfo extends JChemCartridgeAbstractTableSetInfo {

    public static final String TABLE_TYPE = "cart/std";

    @XmlAttribute
    private boolean duplicateFiltering;

    /**
     * The table named here is the right-hand side of the row-id join, and clone carries it over.
     */
    @XmlElement
    private SchemaQualifiedName indexTableName;

    /**
     * Because it is XmlTransient it is not written to XML, so it is null after construction,
     * unmarshalling or clone and is filled by the first getJoins call.
     */
    @XmlTransient
    private SQLJoin table2indexTableJoin;

    protected JChemCartridgeStandardTableSetInfo() {
    }

    /**
     * In this constructor duplicateFiltering comes before tautomerDuplicateChecking, and
     * columnName becomes structureColumnName in the superclass.
     */
    JChemCartridgeStandardTableSetInfo(DBTableInfo[] tableInfos,
                                       String columnName,
                                       SchemaQualifiedName propertyTable,
                                       int numberOfInts,
                                       int numberOfOnes,
                                       int numberOfEdges,
                                       int contents,
                                       String tableVersion,
                                       boolean absoluteStereo,
                                       boolean duplicateFiltering,
                                       boolean tautomerDuplicateChecking,
                                       String standardizerConfig,
                                       String indexName,
                                       SchemaQualifiedName indexTableName) {
        super(tableInfos, columnName, propertyTable, numberOfInts, numberOfOnes, numberOfEdges, contents, tableVersion, absoluteStereo, tautomerDuplicateChecking, standardizerConfig, indexName);
        this.duplicateFiltering = duplicateFiltering;
        this.indexTableName = indexTableName;
    }


    public boolean isDuplicateFiltering() {
        return duplicateFiltering;
    }

    public void setDuplicateFiltering(boolean duplicateFiltering) {
        this.duplicateFiltering = duplicateFiltering;
    }


    @Override
    public String getType() {
        return TABLE_TYPE;
    }

    @Override
    public SQLJoin[] getJoins() {
        // The join is built only on the first call and the same object is returned afterwards.
        if (table2indexTableJoin == null) {
            String rowIdCol = "ROWID";
            // A view may expose its row id through a column named IJC_JCX_ROWID, and when that
            // column exists its stored name is used. Otherwise ROWID is kept, as it is for any
            // table that is not a view.
            if (tableInfos[0].getType() == DBTableInfo.Type.VIEW) {
                DBColInfo ci = tableInfos[0].getColumn("IJC_JCX_ROWID");
                if (ci != null) {
                    rowIdCol = ci.getColumnName();
                }
            }

            // The path has one column on each side: rowIdCol of entry 0 matched against RID of the
            // index table, both typed Types.OTHER.
            table2indexTableJoin = new SQLJoin(
                    new SQLJoin.Path(
                            Collections.singletonList(new TableColumn(new TableDefinition(new SchemaQualifiedName(tableInfos[0])), rowIdCol, Types.OTHER)),
                            Collections.singletonList(new TableColumn(new TableDefinition(indexTableName), "RID", Types.OTHER))
                    ));
        }
        // Has four positions: entry 0 as root, the cached row-id join at 1, and nulls for the
        // remaining two. The array is new on each call, but the join object is shared.
        return new SQLJoin[]{SQLJoin.NO_JOIN, table2indexTableJoin, null, null};
    }

    public SchemaQualifiedName getIndexTableName() {
        return indexTableName;
    }

    @Override
    protected void buildToString(StringBuilder builder) {
        super.buildToString(builder);
        builder.append("; IndexTableName=").append(indexTableName);
    }

    @Override
    public int getJChemTableIndex() {
        return 1;
    }

    @Override
    public String getPropertyNamePrefixForJChemBaseTableInPropertyTable() {
        // The "idxtable." prefix is applied to entry 1, the index table, which keeps these
        // property names apart from the "table." names of the JChem base sets.
        return "idxtable." + getJChemTableInfo().schemaPlusTable() + ".";
    }

    @Override
    public JChemCartridgeStandardTableSetInfo clone() {
        // Copies each table info and passes duplicateFiltering and indexTableName on; the cached
        // join is not copied and is rebuilt when the clone's getJoins is first called.
        DBTableInfo[] clonedInfos = new DBTableInfo[tableInfos.length];
        for (int i = 0; i < tableInfos.length; ++i) {
            clonedInfos[i] = tableInfos[i].copy();
        }
        JChemCartridgeStandardTableSetInfo nue = new JChemCartridgeStandardTableSetInfo(clonedInfos, structureColumnName, propertyTable, numberOfInts, numberOfOnes, numberOfEdges, tableType, tableVersion, absoluteStereo, duplicateFiltering, tautomerDuplicateChecking, standardizerConfig, indexName, indexTableName);
        return nue;
    }

}

/*
 * Adds the cartridge index name to the JChem table-set settings and is shared by both cartridge
 * variants. It defines no JChem table index, joins or type of its own and leaves those to the
 * concrete subclasses.
 */
package com.im.commons.db.ddl.tablesets;

import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.SchemaQualifiedName;

import jakarta.xml.bind.annotation.XmlAttribute;

public abstract class JChemCartridgeAbstractTableSetInfo extends AbstractJChemTableSetInfo {

    /**
     * Written as an XML attribute and set only by the constructor or by JAXB, since there is no
     * setter.
     */
    @XmlAttribute
    protected String indexName;

    protected JChemCartridgeAbstractTableSetInfo() {
    }


    JChemCartridgeAbstractTableSetInfo(DBTableInfo[] tableInfos,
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
        super(tableInfos, structureColumnName, propertyTable, numberOfInts, numberOfOnes, numberOfEdges, contents, tableVersion, absoluteStereo, tautomerDuplicateChecking, standardizerConfig);
        this.indexName = indexName;
    }

    public String getIndexName() {
        return indexName;
    }


    @Override
    protected void buildToString(StringBuilder builder) {
        super.buildToString(builder);
        // Appended after the inherited fields, so the summary ends with "; Standardizer=...;
        // IndexName=...", and the standard cartridge set adds its own field after this.
        builder.append("; IndexName=").append(indexName);
    }


}

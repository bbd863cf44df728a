/*
 * Holds the settings shared by the JChem table sets: the structure column, the property table,
 * three integer counts, the table type and version, and the stereo, tautomer-duplicate and
 * standardizer options. Field access binds these settings to XML. Each subclass picks which entry
 * of the inherited table array is the JChem table through getJChemTableIndex, and
 * getJChemTableInfo and both chemical-terms lookups read that entry. The package-private
 * constructor fixes the values, and only the two boolean flags have setters. buildToString appends
 * these settings to the summary that the base toString frames.
 */
package com.im.commons.db.ddl.tablesets;

import beldetia.jchem.db.TableTypeConstants;

import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.SchemaQualifiedName;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.HashMap;
import java.util.Map;

/**
 * With FIELD access, JAXB reads and writes the protected fields directly, so getters are not
 * consulted and fields need no setters to be unmarshalled.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class AbstractJChemTableSetInfo extends TableSetInfo {
    @XmlAttribute
    protected String structureColumnName;

    @XmlElement
    protected SchemaQualifiedName propertyTable;

    @XmlAttribute
    protected int numberOfOnes;
    @XmlAttribute
    protected int numberOfInts;
    @XmlAttribute
    protected int numberOfEdges;

    /**
     * Used in buildToString as an index into TableTypeConstants.TABLE_TYPE_NAMES, so it must lie
     * within that array's bounds.
     */
    @XmlAttribute
    protected int tableType;

    @XmlAttribute
    protected String tableVersion;

    @XmlAttribute
    protected boolean absoluteStereo;

    @XmlAttribute
    protected boolean tautomerDuplicateChecking;

    @XmlAttribute
    protected String standardizerConfig;

    /**
     * JAXB uses this no-arg constructor and then fills the fields directly during unmarshalling.
     */
    protected AbstractJChemTableSetInfo() {
    }

    /**
     * The counts come in the order ints, ones, edges, which differs from the field order, and
     * subclasses pass their contents argument into the tableType slot.
     */
    AbstractJChemTableSetInfo(DBTableInfo[] tableInfos,
                              String structureColumnName,
                              SchemaQualifiedName propertyTable,
                              int numberOfInts,
                              int numberOfOnes,
                              int numberOfEdges,
                              int tableType,
                              String tableVersion,
                              boolean absoluteStereo,
                              boolean tautomerDuplicateChecking,
                              String standardizerConfig) {
        super(tableInfos);
        this.structureColumnName = structureColumnName;
        this.propertyTable = propertyTable;
        this.numberOfInts = numberOfInts;
        this.numberOfOnes = numberOfOnes;
        this.numberOfEdges = numberOfEdges;
        this.tableType = tableType;
        this.tableVersion = tableVersion;
        this.absoluteStereo = absoluteStereo;
        this.tautomerDuplicateChecking = tautomerDuplicateChecking;
        this.standardizerConfig = standardizerConfig;
    }

    public final SchemaQualifiedName getPropertyTable() {
        return propertyTable;
    }

    public final String getStructureColumnName() {
        return structureColumnName;
    }

    public final int getNumberOfOnes() {
        return numberOfOnes;
    }


    public final int getNumberOfInts() {
        return numberOfInts;
    }


    public final int getNumberOfEdges() {
        return numberOfEdges;
    }

    public final String getStandardizerConfig() {
        return standardizerConfig;
    }

    public final boolean isAbsoluteStereo() {
        return absoluteStereo;
    }

    /**
     * Mutates this instance in place, and a clone taken earlier keeps the old value because clone
     * copies the field at clone time.
     */
    public final void setAbsoluteStereo(boolean absoluteStereo) {
        this.absoluteStereo = absoluteStereo;
    }

    public final boolean isTautomerDuplicateChecking() {
        return tautomerDuplicateChecking;
    }

    public final void setTautomerDuplicateChecking(boolean tautomerDuplicateChecking) {
        this.tautomerDuplicateChecking = tautomerDuplicateChecking;
    }

    public final String getTableVersion() {
        return tableVersion;
    }

    public final int getTableType() {
        return tableType;
    }

    /**
     * Returns a new map on each call, keyed by column name, with one entry per column of the JChem
     * table that carries a chemicalTermsFormula property. Columns without the property are
     * skipped, so a table with no formulas gives an empty map, and if two columns share a name the
     * later one wins.
     */
    public final Map<String, String> getChemicalTermsDefinitions() {
        Map<String, String> map = new HashMap<>();
        for (DBColInfo col : getJChemTableInfoFull().getColumns()) {
            String ct = col.getProperty("chemicalTermsFormula");
            if (ct != null) {
                map.put(col.getColumnName(), ct);
            }
        }
        return map;
    }

    /**
     * Returns null both when the column does not exist and when it exists without a formula, so
     * callers cannot tell the two cases apart from the result.
     */
    public final String getChemicalTermsDefinitionForColumn(String columnName) {
        DBColInfo col = getJChemTableInfoFull().getColumn(columnName);
        String chemicalTermsExpression = null;
        if (col != null) {
            chemicalTermsExpression = col.getProperty("chemicalTermsFormula");
        }
        return chemicalTermsExpression;
    }


    public abstract int getJChemTableIndex();

    /**
     * Both getters index the copy returned by getTableInfos at the subclass's index, so an index
     * past the array length throws ArrayIndexOutOfBoundsException.
     */
    public final DBTableInfo getJChemTableInfo() {
        return getTableInfos()[getJChemTableIndex()];
    }

    public final DBTableInfo getJChemTableInfoFull() {
        return getTableInfos()[getJChemTableIndex()];
    }

    public abstract String getPropertyNamePrefixForJChemBaseTableInPropertyTable();

    @Override
    protected void buildToString(StringBuilder builder) {
        // The name comes from entry 0, which is not the JChem table for the cartridge standard set
        // (index 1), so the summary shows the source table there.
        builder.append("TableName=").append(tableInfos[0].getName());
        // A tableType outside TABLE_TYPE_NAMES throws ArrayIndexOutOfBoundsException here, so
        // toString fails rather than printing an unknown type.
        builder.append("; TableType=").append(TableTypeConstants.TABLE_TYPE_NAMES[tableType]);
        builder.append("; TableVersion=").append(tableVersion);
        builder.append("; StructureColumnName=").append(structureColumnName);
        builder.append("; PropertyTable=").append(propertyTable);
        builder.append("; AbsoluteStereo=").append(absoluteStereo);
        builder.append("; NumberOfOnes=").append(numberOfOnes);
        builder.append("; NumberOfInts=").append(numberOfInts);
        builder.append("; NumberOfEdges=").append(numberOfEdges);
        builder.append("; Standardizer=").append(standardizerConfig);
    }


}

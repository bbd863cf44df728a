/*
 * Serves as the public way to build every table-set kind, since their constructors are
 * package-private. Each method passes its arguments straight to the matching constructor with no
 * checks or copies. The Integer and Boolean wrapper arguments are unboxed on that call, so a null
 * one throws NullPointerException. The JChem variants take the counts in the order ints, ones,
 * edges, and their contents value becomes the set's table type.
 */
package com.im.commons.db.ddl.tablesets;

import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.SchemaQualifiedName;

import java.util.logging.Logger;

public class TableSetInfoFactory {

    private static final Logger LOG = Logger.getLogger(TableSetInfoFactory.class.getName());

    /**
     * The single table is wrapped in a one-element array by the varargs constructor.
     */
    public static StandardTableSetInfo createStandardTableSetInfo(DBTableInfo dbTableInfo) {
        return new StandardTableSetInfo(dbTableInfo);
    }

    /**
     * contents is stored as tableType and used later by toString as an index into
     * TABLE_TYPE_NAMES, so an out-of-range value is accepted here and fails only when the summary
     * is built.
     */
    public static JChemBaseTableSetInfo createJChemBaseTableSetInfo(DBTableInfo[] tableInfos, String structureColumnName, SchemaQualifiedName propertyTable, Integer numberOfInts, Integer numberOfOnes, Integer numberOfEdges, Integer contents
            , String tableVersion, Boolean absoluteStereo, Boolean tautomerDuplicateChecking, String standardizerConfig) {

        return new JChemBaseTableSetInfo(tableInfos, structureColumnName, propertyTable, numberOfInts, numberOfOnes, numberOfEdges, contents, tableVersion, absoluteStereo, tautomerDuplicateChecking, standardizerConfig);
    }

    /**
     * This form yields a one-table set.
     */
    public static JChemPropertyTableSetInfo createJChemPropertyTableSetInfo(DBTableInfo propTable) {
        return new JChemPropertyTableSetInfo(propTable);
    }

    /**
     * The cache registration table becomes entry 1, while getJoins still returns a single slot.
     */
    public static JChemPropertyTableSetInfo createJChemPropertyTableSetInfo(DBTableInfo propTable, DBTableInfo cacheRegistrationTable) {
        return new JChemPropertyTableSetInfo(propTable, cacheRegistrationTable);
    }

    /**
     * The JChem index table must be at entry 1 of tableInfos, because getJChemTableIndex returns 1
     * for this set. duplicateFiltering comes before tautomerDuplicateChecking, and columnName
     * becomes the structure column.
     */
    public static JChemCartridgeStandardTableSetInfo createJChemCartridgeStandardTableSetInfo(DBTableInfo[] tableInfos,
                                                                                              String columnName,
                                                                                              SchemaQualifiedName propertyTable,
                                                                                              Integer numberOfInts,
                                                                                              Integer numberOfOnes,
                                                                                              Integer numberOfEdges,
                                                                                              Integer contents,
                                                                                              String tableVersion,
                                                                                              Boolean absoluteStereo,
                                                                                              Boolean duplicateFiltering,
                                                                                              Boolean tautomerDuplicateChecking,
                                                                                              String standardizerConfig,
                                                                                              String indexName,
                                                                                              SchemaQualifiedName indexTableName) {

        return new JChemCartridgeStandardTableSetInfo(tableInfos, columnName, propertyTable, numberOfInts, numberOfOnes, numberOfEdges, contents
                , tableVersion, absoluteStereo, duplicateFiltering, tautomerDuplicateChecking, standardizerConfig, indexName, indexTableName);
    }

    /**
     * The JChem table is expected at entry 0. The arguments match the JChem base factory, plus
     * indexName at the end.
     */
    public static JChemCartridgeJChemBaseTableSetInfo createJChemCartridgeJChemBaseTableSetInfo(DBTableInfo[] tableInfos,
                                                                                                String structureColumnName,
                                                                                                SchemaQualifiedName propertyTable,
                                                                                                Integer numberOfInts,
                                                                                                Integer numberOfOnes,
                                                                                                Integer numberOfEdges,
                                                                                                Integer contents,
                                                                                                String tableVersion,
                                                                                                Boolean absoluteStereo,
                                                                                                Boolean tautomerDuplicateChecking,
                                                                                                String standardizerConfig,
                                                                                                String indexName) {

        // The tableInfos array is stored as passed, so the caller should not change it afterwards.
        return new JChemCartridgeJChemBaseTableSetInfo(tableInfos, structureColumnName, propertyTable, numberOfInts, numberOfOnes, numberOfEdges, contents, tableVersion, absoluteStereo, tautomerDuplicateChecking, standardizerConfig, indexName);
    }

}

/*
 * Tests table set infos and the DBItemsCache using table infos read from a live PostgreSQL schema.
 * readTables recreates schema sets with five tables before any test runs and keeps the table info
 * map in a static field that every test reads; the helper methods build table sets from it. The
 * tests check each set's type, tables, joins and properties. They also check cache lookups by
 * master and member table, and how columns, indexes, constraints and foreign keys update cached
 * sets. Finally they check that a proxy equals its table and that columns and triggers survive an
 * XML round trip.
 */
package com.im.commons.db.ddl;

import com.im.commons.db.AbstractDatabasePlatform;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.TestDatabase;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.db.ddl.tablesets.AbstractJChemTableSetInfo;
import com.im.commons.db.ddl.tablesets.JChemCartridgeStandardTableSetInfo;
import com.im.commons.db.ddl.tablesets.JChemPropertyTableSetInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfoFactory;
import com.im.commons.db.dml.SQLJoin;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFFeedback;

import jakarta.xml.bind.JAXBContext;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Table sets and the items cache, built from table infos that the platform reads from PostgreSQL.
 */
class TableSetsAndCacheTest {

    /**
     * Shared by all tests and closed once in close.
     */
    private static BaseDataSource ds;
    /**
     * Keyed by schema-qualified name such as sets.mols, which info relies on.
     */
    private static Map<String, DBTableInfo> infos;

    @BeforeAll
    static void readTables() {
        ds = TestDatabase.POSTGRESQL.dataSource();
        DatabasePlatform platform = AbstractDatabasePlatform.create(ds);
        // Dropping the schema with CASCADE first makes each run start from the same five tables,
        // whatever an earlier run left behind.
        platform.executeDDL(new String[]{
            "DROP SCHEMA IF EXISTS sets CASCADE", "CREATE SCHEMA sets",
            "CREATE TABLE sets.mols (cd_id INTEGER PRIMARY KEY, cd_structure BYTEA, logp DOUBLE PRECISION)",
            "CREATE TABLE sets.mols_ul (id INTEGER PRIMARY KEY)",
            "CREATE TABLE sets.jchemproperties (prop_name VARCHAR(200) PRIMARY KEY, prop_value VARCHAR(200), prop_value_ext BYTEA)",
            "CREATE TABLE sets.registration (id INTEGER PRIMARY KEY)",
            "CREATE TABLE sets.ref (id INTEGER PRIMARY KEY, mol_id INTEGER)"
        }, false);
        // Reads every table of schema sets in one go; progress feedback is discarded.
        infos = platform.buildTableInfosEager("sets", DFFeedback.DEV_NULL);
    }

    @AfterAll
    static void close() throws Exception {
        ds.close();
    }

    private static DBTableInfo info(String table) {
        // Returns null for any table not created in readTables.
        return infos.get("sets." + table);
    }

    /**
     * Gives the logp column the chemicalTermsFormula property logp(), which the jcb set is
     * expected to report as its only chemical terms definition; all other columns are passed
     * through unchanged.
     */
    private static DBTableInfo molsWithFormula() {
        DBTableInfo mols = info("mols");
        List<DBColInfo> cols = new ArrayList<>();
        for (DBColInfo col : mols.getColumns()) {
            cols.add(col.getColumnName().equals("logp") ? col.updateProperty("chemicalTermsFormula", "logp()") : col);
        }
        return mols.updateColumns(cols);
    }

    private static AbstractJChemTableSetInfo jchemBase() {
        // Master table mols and member mols_ul, with structure column cd_structure and property
        // table sets.jchemproperties; none of the tests check the remaining numbers and flags.
        return TableSetInfoFactory.createJChemBaseTableSetInfo(new DBTableInfo[]{molsWithFormula(), info("mols_ul")}, "cd_structure",
                new SchemaQualifiedName("sets", "jchemproperties"), 16, 2, 8, 1, "6.0", true, false, "cfg");
    }

    /**
     * Turns names into strings so that lists compare by value and keep the set's table order.
     */
    private static List<String> names(TableSetInfo tsi) {
        List<String> names = new ArrayList<>();
        for (SchemaQualifiedName n : tsi.getTableNames()) {
            names.add(n.toString());
        }
        return names;
    }

    @Test
    void eachSetAnswersItsTypeTablesJoinsAndProperties() {
        // A standard set holds its one table and a single NO_JOIN.
        TableSetInfo std = TableSetInfoFactory.createStandardTableSetInfo(info("ref"));
        assertEquals("std", std.getType());
        assertEquals(Arrays.asList("sets.ref"), names(std));
        assertArrayEquals(new SQLJoin[]{SQLJoin.NO_JOIN}, std.getJoins());

        AbstractJChemTableSetInfo jcb = jchemBase();
        assertEquals("jcb", jcb.getType());
        assertEquals(Arrays.asList("sets.mols", "sets.mols_ul"), names(jcb));
        // The master table gets NO_JOIN and the member table a null join entry.
        assertArrayEquals(new SQLJoin[]{SQLJoin.NO_JOIN, null}, jcb.getJoins());
        assertEquals(Collections.singletonMap("logp", "logp()"), jcb.getChemicalTermsDefinitions());
        assertEquals("logp()", jcb.getChemicalTermsDefinitionForColumn("logp"));
        assertNull(jcb.getChemicalTermsDefinitionForColumn("cd_id"));
        // This set's keys in the property table start with table., then schema and table.
        assertEquals("table.sets.mols.", jcb.getPropertyNamePrefixForJChemBaseTableInPropertyTable());
        assertTrue(jcb.toString().contains("TableType=molecules"), jcb.toString());
        // The clone keeps the chemical terms definitions.
        assertEquals(jcb.getChemicalTermsDefinitions(), ((AbstractJChemTableSetInfo) jcb.clone()).getChemicalTermsDefinitions());

        // The tables are given with ref before mols, yet getJChemTableInfo is expected to return
        // mols, and the second join is expected to reach the index table sets.ix_table.
        JChemCartridgeStandardTableSetInfo cart = TableSetInfoFactory.createJChemCartridgeStandardTableSetInfo(
                new DBTableInfo[]{info("ref"), molsWithFormula()}, "cd_structure", new SchemaQualifiedName("sets", "jchemproperties"),
                16, 2, 8, 1, "6.0", false, true, false, "cfg", "ix", new SchemaQualifiedName("sets", "ix_table"));
        assertEquals("cart/std", cart.getType());
        assertEquals("sets.mols", cart.getJChemTableInfo().schemaPlusTable());
        // Cartridge sets use the idxtable. prefix instead of table.
        assertEquals("idxtable.sets.mols.", cart.getPropertyNamePrefixForJChemBaseTableInPropertyTable());
        assertEquals("sets.ix_table", cart.getJoins()[1].getPaths().get(0).getTable2Columns().get(0).getTable().getName().toString());
        assertEquals("cart/jcb", TableSetInfoFactory.createJChemCartridgeJChemBaseTableSetInfo(new DBTableInfo[]{molsWithFormula(), info("mols_ul")},
                "cd_structure", new SchemaQualifiedName("sets", "jchemproperties"), 16, 2, 8, 1, "6.0", true, false, "cfg", "ix").getType());

        JChemPropertyTableSetInfo props = TableSetInfoFactory.createJChemPropertyTableSetInfo(info("jchemproperties"), info("registration"));
        assertEquals("jchempropertytable", props.getType());
        // A property set may carry a second table such as registration; names keep the given
        // order, and the clone keeps both tables.
        assertEquals(Arrays.asList("sets.jchemproperties", "sets.registration"), names(props.clone()));
        assertEquals(Arrays.asList("sets.jchemproperties"), names(TableSetInfoFactory.createJChemPropertyTableSetInfo(info("jchemproperties"))));
    }

    @Test
    void cacheFindsSetsByMasterAndMemberTableAndCloneKeepsThem() {
        DBItemsCache cache = new DBItemsCache("sets");
        TableSetInfo jcb = jchemBase();
        TableSetInfo props = TableSetInfoFactory.createJChemPropertyTableSetInfo(info("jchemproperties"));
        TableSetInfo std = TableSetInfoFactory.createStandardTableSetInfo(info("ref"));
        // jcb and props register themselves through addToModel, while std is added to the cache
        // directly; either way the set can then be found.
        jcb.addToModel(null, cache);
        props.addToModel(null, cache);
        cache.addTableSetInfo(std);

        // Lookups by master table and by member table return the same set instance, and table
        // names are matched regardless of case.
        assertSame(jcb, cache.getTableSetInfo("sets.mols"));
        assertSame(jcb, cache.getTableSetInfo("sets", "mols_ul"));
        assertEquals("mols_ul", cache.getTableInfo("sets.MOLS_UL").getName());
        // With true only master tables are listed, so mols_ul is missing; with false all four
        // tables appear.
        assertEquals(new TreeSet<>(Arrays.asList("jchemproperties", "mols", "ref")), new TreeSet<>(Arrays.asList(cache.getAllTableNames("sets", true))));
        assertEquals(4, cache.getAllSchemaPlusTableNames("sets", false).length);
        // A null schema and an unqualified table name are both refused.
        assertThrows(IllegalArgumentException.class, () -> cache.getAllTableNames(null, true));
        assertThrows(IllegalArgumentException.class, () -> cache.getTableInfo("mols"));
        // Schema and property table names are matched regardless of case.
        assertEquals(Collections.singleton("jchemproperties"), cache.getPropertyTableNamesForSchema("SETS"));
        assertEquals(Collections.singleton("sets.jchemproperties"), cache.getPropertyTableNames());
        assertEquals(Collections.singleton("sets.mols"), cache.getTablesAssociatedWithPropertyTable("SETS.JCHEMPROPERTIES"));

        // The clone holds its own set instances, so removing std from the original later leaves
        // the clone unchanged.
        DBItemsCache clone = cache.clone();
        assertNotSame(jcb, clone.getTableSetInfo("sets.mols"));
        assertEquals("mols_ul", clone.getTableInfo("sets.mols_ul").getName());
        StringBuilder dump = new StringBuilder();
        clone.dump(dump);
        // The dump is expected to list each set as its table name followed by Type= and the set
        // type.
        assertTrue(dump.toString().contains("sets.mols Type=jcb"), dump.toString());

        std.removeFromModel(null, cache);
        assertNull(cache.getTableSetInfo("sets.ref"));
        assertNotNull(clone.getTableSetInfo("sets.ref"));
    }

    @Test
    void columnsIndexesConstraintsAndForeignKeysUpdateTheCachedSet() {
        DBItemsCache cache = new DBItemsCache("sets");
        // Both ends of the foreign key below are cached as standard sets.
        cache.addTableSetInfo(TableSetInfoFactory.createStandardTableSetInfo(info("ref")));
        cache.addTableSetInfo(TableSetInfoFactory.createStandardTableSetInfo(info("mols")));
        DBTableInfo ref = info("ref");

        // The new column reuses the native type of ref's first column.
        DBColInfo note = new DBColInfo("note", ref.getColumns().get(0).getNativeType(), false, null, DBColInfo.ImplementationType.STANDARD_COLUMN);
        note.addToModel("sets.ref", cache);
        assertNotNull(cache.getTableInfo("sets.ref").getColumn("note"));
        note.removeFromModel("sets.ref", cache);
        assertNull(cache.getTableInfo("sets.ref").getColumn("note"));

        DBIndexInfo index = new DBIndexInfo("sets", "ix_ref", "sets", "ref", false,
                new DBIndexInfo.Column[]{new DBIndexInfo.IndexColumn("mol_id", true)}, null, null);
        // The index is added under the qualified name, but removal is expected to work with the
        // bare name ref, even though getTableInfo refuses bare names.
        index.addToModel("sets.ref", cache);
        assertEquals(1, cache.getTableInfo("sets.ref").getIndexInfo().stream().filter(i -> i.getIndexName().equals("ix_ref")).count());
        index.removeFromModel("ref", cache);
        assertTrue(cache.getTableInfo("sets.ref").getIndexInfo().stream().noneMatch(i -> i.getIndexName().equals("ix_ref")));

        DBConstraintInfo uq1 = new DBConstraintInfo("uq_ref_mol", DBConstraintInfo.Type.U, new String[]{"mol_id"}, null);
        DBConstraintInfo uq2 = new DBConstraintInfo("uq_ref_id", DBConstraintInfo.Type.U, new String[]{"id"}, null);
        // Counted before adding, so the check holds however many unique constraints ref already
        // reports.
        int before = cache.getTableInfo("sets.ref").getUniqueConstraints().size();
        uq1.addToModel("sets.ref", cache);
        uq2.addToModel("sets.ref", cache);
        // Removing uq1 must leave uq2, so exactly one constraint more than before remains.
        uq1.removeFromModel("sets.ref", cache);
        List<DBConstraintInfo> left = cache.getTableInfo("sets.ref").getUniqueConstraints();
        assertEquals(before + 1, left.size());
        assertTrue(left.contains(uq2));

        DBForeignKeyInfo fk = new DBForeignKeyInfo();
        fk.setFkName("fk_ref_mols");
        fk.setFkSchemaName("sets");
        fk.setFkTableName("ref");
        fk.setFkColumnNames(new String[]{"mol_id"});
        fk.setPkSchemaName("sets");
        fk.setPkTableName("mols");
        fk.setPkColumnNames(new String[]{"cd_id"});
        // The foreign key names both of its tables itself, so no table name is passed; it must
        // appear in ref's imported list and in mols' exported list, and removal must clear both.
        fk.addToModel(null, cache);
        assertTrue(cache.getTableInfo("sets.ref").getImportedFKInfo().contains(fk));
        assertTrue(cache.getTableInfo("sets.mols").getExportedFKInfo().contains(fk));
        fk.removeFromModel(null, cache);
        assertFalse(cache.getTableInfo("sets.ref").getImportedFKInfo().contains(fk));
        assertFalse(cache.getTableInfo("sets.mols").getExportedFKInfo().contains(fk));
    }

    @Test
    void aProxyEqualsItsTableAndColumnsAndTriggersGoThroughXml() throws Exception {
        DBTableInfoImpl mols = (DBTableInfoImpl) info("mols");
        // The loader returns mols itself; equality is expected in both directions and for contains
        // on a set holding mols.
        DBTableInfoProxy proxy = new DBTableInfoProxy(mols, (s, t, feedback) -> mols);
        assertEquals(mols, proxy);
        assertEquals(proxy, mols);
        assertTrue(Collections.singleton(mols).contains(proxy));

        JAXBContext xml = JAXBContext.newInstance(DBColInfo.class, DBTriggerInfo.class);
        // A column element with only a name unmarshals to a column that is not required and hashes
        // like one built with name c and nulls elsewhere.
        DBColInfo col = (DBColInfo) xml.createUnmarshaller().unmarshal(new StringReader("<column name=\"c\"/>"));
        assertFalse(col.isRequired());
        assertEquals(new DBColInfo("c", null, false, null, null).hashCode(), col.hashCode());

        Map<DBTriggerInfo.TriggerProperty, String> props = new EnumMap<>(DBTriggerInfo.TriggerProperty.class);
        props.put(DBTriggerInfo.TriggerProperty.TYPE, "ROW");
        StringWriter written = new StringWriter();
        // The trigger's property map, here TYPE=ROW, must survive marshalling to XML and back.
        xml.createMarshaller().marshal(new DBTriggerInfo(null, "sets.trg", "sets", "trg", "src",
                DBTriggerInfo.TriggerFiringType.A, DBTriggerInfo.TriggerEventType.I, "mols", props), written);
        DBTriggerInfo read = (DBTriggerInfo) xml.createUnmarshaller().unmarshal(new StringReader(written.toString()));
        assertEquals(props, read.getProperties());
    }
}

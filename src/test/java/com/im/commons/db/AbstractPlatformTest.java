package com.im.commons.db;

import com.im.commons.base.ThreadContext;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBConstraintInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBForeignKeyInfo;
import com.im.commons.db.ddl.DBIndexInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.DBTableInfoProxy;
import com.im.commons.db.ddl.LazyLoader;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFFeedback;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The jobs of a platform on its database: a schema {@code PTEST} with two tables joined by a
 * foreign key, an index on two columns, a unique constraint and a view. Each database's test
 * gives its settings and the SQL that makes the schema anew.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public abstract class AbstractPlatformTest {

    protected final TestDatabase db;
    protected final String schema;
    protected BaseDataSource ds;
    protected AbstractDatabasePlatform platform;
    protected JdbcTemplate jt;

    protected AbstractPlatformTest(TestDatabase db, String schema) {
        this.db = db;
        this.schema = schema;
    }

    /** @return the statements that drop and create the schema {@link #schema} */
    protected abstract String[] resetSchema();

    protected abstract Class<? extends DatabasePlatform> platformClass();

    protected String q(String table) {
        return schema + "." + table;
    }

    @BeforeAll
    void fillDatabase() {
        ds = db.dataSource();
        platform = (AbstractDatabasePlatform) AbstractDatabasePlatform.create(ds);
        jt = platform.getJdbcTemplate();
        platform.executeDDL(resetSchema(), false);
        platform.executeDDL(new String[]{
            "CREATE TABLE " + q("PARENT") + " (ID INTEGER NOT NULL, NAME VARCHAR(50) NOT NULL, CODE VARCHAR(20),"
                + " CONSTRAINT PK_PARENT PRIMARY KEY (ID), CONSTRAINT UQ_PARENT_CODE UNIQUE (CODE))",
            "CREATE INDEX IX_PARENT_NAME_CODE ON " + q("PARENT") + " (NAME, CODE DESC)",
            "CREATE TABLE " + q("CHILD") + " (ID INTEGER NOT NULL, PARENT_ID INTEGER, NOTE VARCHAR(100),"
                + " CONSTRAINT PK_CHILD PRIMARY KEY (ID), CONSTRAINT FK_CHILD_PARENT FOREIGN KEY (PARENT_ID) REFERENCES " + q("PARENT") + " (ID))",
            "CREATE VIEW " + q("V_CHILD") + " AS SELECT C.ID, P.NAME FROM " + q("CHILD") + " C JOIN " + q("PARENT") + " P ON P.ID = C.PARENT_ID"
        }, false);
        AbstractDatabasePlatform.clearAllCaches(ds.getConnectionUrl());
    }

    @AfterAll
    void close() throws Exception {
        ds.close();
    }

    private static <T> Map<String, T> byName(List<T> items, Function<T, String> name) {
        return items.stream().collect(Collectors.toMap(i -> name.apply(i).toUpperCase(), i -> i));
    }

    private static List<String> upper(Collection<String> names) {
        return names.stream().map(String::toUpperCase).sorted().collect(Collectors.toList());
    }

    private static List<String> upper(String... names) {
        return upper(Arrays.asList(names));
    }

    @Test
    void createGivesThePlatformOfTheDatabase() {
        assertEquals(platformClass(), platform.getClass());
        assertEquals(db.type, platform.getDBInfo().getDBType());
        BaseDataSource other = db.dataSource();
        other.setUrl("jdbc:nodb:test");
        assertThrows(InitializationException.class, () -> AbstractDatabasePlatform.create(other));
    }

    @Test
    void readsNamesOfSchemasTablesAndViews() {
        assertTrue(upper(platform.getSchemaNames()).contains(schema.toUpperCase()));
        assertEquals(upper("CHILD", "PARENT"), upper(platform.getTableNames(schema)));
        assertEquals(upper("V_CHILD"), upper(platform.getViewNames(schema)));
    }

    /** Checks the structure of the schema, as each way of reading it gives it. */
    protected void assertStructure(Map<String, DBTableInfo> infos) {
        assertEquals(upper(q("CHILD"), q("PARENT"), q("V_CHILD")), upper(infos.keySet()));
        DBTableInfo parent = infos.get(q("PARENT"));
        Map<String, DBColInfo> cols = byName(parent.getColumns(), DBColInfo::getColumnName);
        assertEquals(upper("ID", "NAME", "CODE"), upper(cols.keySet()));
        assertEquals(platform.getDBInfo().nativeType(Types.VARCHAR, null).getNativeType(), cols.get("NAME").getNativeType().getNativeType());
        assertEquals("VARCHAR(50)", cols.get("NAME").getColumnDefinition().toUpperCase());
        assertTrue(cols.get("NAME").isRequired());
        assertFalse(cols.get("CODE").isRequired());
        assertEquals(upper("ID"), upper(parent.getPrimaryKeyColumns()));

        Map<String, DBIndexInfo> indexes = byName(parent.getIndexInfo(), DBIndexInfo::getIndexName);
        DBIndexInfo ix = indexes.get("IX_PARENT_NAME_CODE");
        assertEquals(2, ix.getColumns().length, indexes.toString());
        assertEquals("CODE", ix.getColumns()[1].getColumnName().toUpperCase());
        assertEquals(Boolean.FALSE, ix.getColumns()[1].isAscending());
        DBConstraintInfo uq = parent.findUniqueConstraintNameForColumns(new String[]{cols.get("CODE").getColumnName()});
        assertEquals(DBConstraintInfo.Type.U, uq.getType());

        DBForeignKeyInfo imported = infos.get(q("CHILD")).getImportedFKInfo().get(0);
        assertEquals("FK_CHILD_PARENT", imported.getFkName().toUpperCase());
        assertEquals("PARENT", imported.getPkTableName().toUpperCase());
        assertEquals(upper("PARENT_ID"), upper(imported.getFkColumnNames()));
        assertEquals(upper("ID"), upper(imported.getPkColumnNames()));
        assertEquals("FK_CHILD_PARENT", parent.getExportedFKInfo().get(0).getFkName().toUpperCase());

        DBTableInfo view = infos.get(q("V_CHILD"));
        assertEquals(DBTableInfo.Type.VIEW, view.getType());
        assertTrue(view.getSQL().toUpperCase().contains("PARENT"), view.getSQL());
        assertEquals(upper("ID", "NAME"), upper(byName(view.getColumns(), DBColInfo::getColumnName).keySet()));
    }

    @Test
    void buildsTableInfosEagerAndThroughTheLazyLoader() {
        assertStructure(platform.buildTableInfosEager(schema, DFFeedback.DEV_NULL));

        List<String> loaded = new ArrayList<>();
        LazyLoader loader = (s, t, feedback) -> {
            loaded.add(t.toUpperCase());
            return platform.buildTableInfoFull(s, t, null, feedback);
        };
        Map<String, DBTableInfo> infos = platform.buildTableInfos(schema, Collections.singletonList(q("CHILD")), loader, DFFeedback.DEV_NULL);
        assertTrue(((DBTableInfoProxy) infos.get(q("PARENT"))).isLazy());
        assertFalse(infos.get(q("CHILD")) instanceof DBTableInfoProxy);
        assertStructure(infos);
        assertEquals(upper("PARENT", "V_CHILD"), upper(loaded));
    }

    @Test
    void buildsTableInfosWithTheCachedReaders() {
        AbstractDatabasePlatform.clearAllCaches(ds.getConnectionUrl());
        ThreadContext.runWith(AbstractDatabasePlatform.getLoadingSchemaContext(), () -> {
            assertTrue(AbstractDatabasePlatform.isLoadingSchema());
            assertStructure(platform.buildTableInfosEager(schema, DFFeedback.DEV_NULL));
        });
        AbstractDatabasePlatform.clearAllCaches(ds.getConnectionUrl());
    }

    private DBTableInfo table(String name) {
        return platform.buildTableInfoFull(schema, name, null, DFFeedback.DEV_NULL);
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void ddlOfThePlatformRunsAndShowsInTheStructure() {
        DBDatabaseInfo info = platform.getDBInfo();
        String t1 = q("T1");
        String t2 = q("T2");
        DBDatabaseInfo.NativeType integer = info.nativeType(Types.INTEGER, null);
        DBDatabaseInfo.NativeType text = info.nativeType(Types.VARCHAR, null, 30);
        platform.executeDDL(new String[]{
            platform.sqlCreateTable(t1, "ID", "NOTE " + text.columnDefinition()),
            platform.sqlCreateTable(t2, Arrays.asList(integer, integer), Arrays.asList("ID", "T1_ID")),
            platform.sqlAddIndex("IX_T1_NOTE", null, t1, new String[]{"NOTE"}, new boolean[]{false}),
            platform.sqlAddUniqueConstraint("UQ_T2_T1", t2, new String[]{"T1_ID"}),
            platform.sqlAddForeignKey("FK_T2_T1", t2, t1, new String[]{"T1_ID"}, new String[]{"ID"}, "CASCADE", null),
            platform.sqlAddColumn(t1, "EXTRA", Integer.class.getName(), integer.getNativeType(), integer.columnDefinition(), "5", false),
            platform.sqlAlterColumnName(t1, "EXTRA", "EXTRA2", integer.columnDefinition()),
            platform.sqlAlterColumnSize(t1, "NOTE", info.nativeType(Types.VARCHAR, null, 40).columnDefinition()),
            platform.sqlAlterColumnRequired(schema, "T1", "NOTE", info.nativeType(Types.VARCHAR, null, 40).columnDefinition(), null, true),
            platform.sqlAlterColumnDefault(new SchemaQualifiedName(schema, "T1"), "NOTE", String.class, text.getNativeType(), null, "a'b", false),
            platform.sqlRebuildIndex("NOTE", q("IX_T1_NOTE")),
            platform.sqlCreateView(q("V_T1"), "SELECT ID, NOTE FROM " + t1)
        }, false);
        DBTableInfo ti1 = table("T1");
        Map<String, DBColInfo> cols = byName(ti1.getColumns(), DBColInfo::getColumnName);
        assertEquals(upper("ID", "NOTE", "EXTRA2"), upper(cols.keySet()));
        assertEquals("5", cols.get("EXTRA2").getDefaultValue());
        assertEquals("a'b", cols.get("NOTE").getDefaultValue());
        assertTrue(cols.get("NOTE").isRequired());
        assertEquals("VARCHAR(40)", cols.get("NOTE").getColumnDefinition().toUpperCase());
        assertTrue(byName(ti1.getIndexInfo(), DBIndexInfo::getIndexName).containsKey("IX_T1_NOTE"));
        assertEquals(upper("ID"), upper(ti1.getPrimaryKeyColumns()));
        DBTableInfo ti2 = table("T2");
        assertEquals("CASCADE", ti2.getImportedFKInfo().get(0).getDeleteAction());
        assertTrue(byName(ti2.getUniqueConstraints(), DBConstraintInfo::getConstraintName).containsKey("UQ_T2_T1"));
        assertTrue(upper(platform.getViewNames(schema)).contains("V_T1"));
        assertNotNull(jt.queryForObject(platform.sqlNow(), java.sql.Timestamp.class));

        String seq = q("SEQ_T1");
        platform.executeDDL(platform.sqlCreateSequence(seq), false);
        assertEquals(1, jt.queryForObject(platform.sqlRetrieveSequence(seq), Integer.class));
        assertEquals(2, jt.queryForObject(platform.sqlRetrieveSequence(seq), Integer.class));

        platform.executeDDL(new String[]{
            platform.sqlDropSequence(seq),
            platform.sqlDropView(q("V_T1")),
            platform.sqlDropForeignKey(t2, "FK_T2_T1"),
            platform.sqlDropUniqueConstraint(t2, "UQ_T2_T1", new String[]{"T1_ID"}),
            platform.sqlDropIndex(t1, q("IX_T1_NOTE")),
            platform.sqlDropColumn(t1, "EXTRA2"),
            platform.sqlAlterColumnDefault(new SchemaQualifiedName(schema, "T1"), "NOTE", String.class, text.getNativeType(), null, null, false),
            platform.sqlDropPrimaryConstraint(t1, "PK_T1", new String[]{"ID"}),
            platform.sqlAlterTableName(t2, q("T2B"))
        }, false);
        ti1 = table("T1");
        assertEquals(upper("ID", "NOTE"), upper(byName(ti1.getColumns(), DBColInfo::getColumnName).keySet()));
        assertNull(ti1.getColumn(ti1.getColumns().get(1).getColumnName()).getDefaultValue());
        assertTrue(ti1.getPrimaryKeyColumns().isEmpty());
        assertFalse(byName(ti1.getIndexInfo(), DBIndexInfo::getIndexName).containsKey("IX_T1_NOTE"));
        DBTableInfo ti2b = table("T2B");
        assertTrue(ti2b.getImportedFKInfo().isEmpty());
        assertTrue(ti2b.getUniqueConstraints().isEmpty());
        assertFalse(upper(platform.getViewNames(schema)).contains("V_T1"));

        platform.executeDDL(new String[]{platform.sqlDropTable(q("T2B")), platform.sqlDropTable(t1)}, false);
        assertEquals(upper("CHILD", "PARENT"), upper(platform.getTableNames(schema)));
    }

    @Test
    void metaTablesAreCreatedAndServeThePlatformsSql() {
        List<String> metaTables = new ArrayList<>(platform.getMetaTableNamesSorted());
        Collections.reverse(metaTables);
        for (String table : metaTables) {
            try {
                platform.executeDDL(platform.sqlDropTable(table), false);
            } catch (DataAccessException missing) {
                // not there yet
            }
        }
        platform.executeDDL(new String[]{platform.sqlCreateIJCSchemaTable(), platform.sqlCreateIJCItemInfoTable(), platform.sqlCreateIJCViewsTable()}, false);
        platform.executeDDL(platform.sqlUpdateIJCViewsTable(), false);
        platform.executeDDL(new String[]{
            platform.sqlDropTable("IJC_VIEWS"), platform.sqlCreateFakeIJCViewsTable(),
            platform.sqlCreateIJCGenericsTable(), platform.sqlDropTable("IJC_CUSTOM_ITEMS"), platform.sqlCreateIJCGenericsTableV512(),
            platform.sqlCreateIJCGenericsSharingTable(), platform.sqlCreateIJCUserTable(), platform.sqlCreateIJCItemUserTable(),
            platform.sqlCreateIJCSecurityInfoTable(), platform.sqlCreateIJCAuthoritiesTable(), platform.sqlCreateIJCSchemaAuthoritiesTable(),
            platform.sqlCreateIJCApiKeysTable(), platform.sqlCreateIJCConnectStructureMappingTable()
        }, false);
        platform.executeDDL(platform.sqlCreateIJCInvocationLogTable(), false);
        platform.executeDDL(platform.sqlCreateIJCChangesLogTable(), false);
        platform.executeDDL(platform.sqlCreateIJCConnectCustomItemsTable(), false);
        platform.executeDDL(platform.sqlCreateSecurityTables(), false);
        platform.executeDDL(platform.sqlCreateSecurityTablesExternalConstraints(), false);
        platform.executeDDL(platform.sqlUpdatePasswordColumn(1000), false);

        jt.update(platform.sqlSchemaMetaDataInsert(), "S1", "S1", 1, DBCommonConstants.GENERIC_TYPE_SCHEMA, "schema", null, "root");
        jt.update(platform.sqlSchemaMetaDataInsert(), "S1", "E1", 1, DBCommonConstants.GENERIC_TYPE_ENTITY, "entity", "S1", "value");
        assertEquals(2, jt.queryForObject(platform.sqlSchemaMetaDataNextIndex(), Integer.class, "S1", "S1", DBCommonConstants.GENERIC_TYPE_ENTITY));
        assertEquals(2, jt.queryForList(platform.sqlSelectFromIjcSchema(), "S1").size());
        assertEquals("value", jt.queryForList(platform.sqlSelectFromIjcSchemaByType(), "S1", DBCommonConstants.GENERIC_TYPE_ENTITY).get(0).get("ITEM_VALUE"));
        platform.checkSchemaExistence("S1");
        assertThrows(SchemaDoesNotExistException.class, () -> platform.checkSchemaExistence("S2"));

        jt.update(platform.sqlSetDBSchemaVersion(true), "1.0", "S1");
        jt.update(platform.sqlSetDBSchemaVersion(false), "2.0", "S1");
        assertEquals("2.0", jt.queryForObject(platform.sqlGetDBSchemaVersion(), String.class, "S1"));

        jt.update(platform.sqlInsertRow(new SchemaQualifiedName(null, "IJC_CUSTOM_ITEMS"), Arrays.asList("SCHEMA_ID", "ITEM_ID", "GENERIC_TYPE", "ITEM_INDEX")),
                "S1", "C1", DBCommonConstants.GENERIC_TYPE_LIST, 1);
        assertEquals(2, jt.queryForObject(platform.sqlViewMetaDataNextIndex(), Integer.class, "S1", "C1"));
        assertEquals(1, jt.queryForList(platform.sqlSelectFromIjcCustomItems(), "S1").size());
        jt.update(platform.sqlInsertSharing(), "S1", "C1", "ROLE_USER", "READ");
        assertEquals("READ", jt.queryForList(platform.sqlQueryForCustomItemSharing(), "S1", "C1").get(0).get("PRIV"));
        assertEquals(1, jt.update(platform.sqlDeleteSharing(), "S1", "C1"));

        jt.update(platform.getAddUserRoleSql(), "ROLE_USER", "Users");
        jt.update(platform.getAddUserSql(), "joe", "secret", true, false, 0);
        jt.update(platform.getAddAuthoritySql(), "joe", "ROLE_USER");
        assertThrows(DataAccessException.class, () -> jt.update(platform.getAddAuthoritySql(), "joe", "ROLE_NONE"));
        assertEquals(1, jt.queryForList(platform.sqlSelectFromIjcAuthorities()).size());
        jt.update(platform.getUpdatePasswordSql(), "new", true, 30, "joe");
        assertEquals(30, jt.queryForObject(platform.getPasswordDaysSql(), Integer.class, "joe"));
        assertTrue(jt.queryForObject(platform.getPasswordExpiresSql(), Boolean.class, "joe"));
        assertEquals(1, jt.update(platform.getUpdatePasswordExpiresSql(), false, 0, "joe"));
        assertEquals(1, jt.update(platform.getSetEnabledSql(), false, "joe"));
        assertEquals(1, jt.update(platform.getDeleteAuthoritiesSql(), "joe"));
        assertEquals(1, jt.update(platform.getDeleteUserSql(), "joe"));

        jt.update(platform.sqlInsertRow(new SchemaQualifiedName(null, "IJC_ITEM_INFO"), Arrays.asList("ITEM_ID")), "E1");
        assertEquals("E1", jt.queryForObject(platform.sqlSelectFromIjcItemInfo(), String.class, "E1"));
        jt.update(platform.sqlInsertRow(new SchemaQualifiedName(null, "IJC_SECURITY_INFO"), Arrays.asList("KEYVALUE", "IDVALUE")), "k", "v");
        assertEquals("v", jt.queryForObject(platform.sqlSelectFromIjcSecurityInfo(), String.class, "k"));
        jt.update(platform.sqlInsertRow(new SchemaQualifiedName(null, "IJC_ITEM_USER"), Arrays.asList("ITEM_ID", "USER_ID", "CONTROL")), "E1", "U1", 2);
        assertEquals("U1", jt.queryForObject(platform.sqlSelectFromIjcItemUser(), String.class, "E1", "U1", 2));
        assertEquals(2, jt.queryForList(platform.sqlSelectFromIjcItemUserByUser(), "E1", "U1", 2).get(0).values().toArray()[1]);
    }

    @Test
    void findsPropertyTables() {
        platform.executeDDL("CREATE TABLE " + q("JCHEM_PROPS") + " (PROP_NAME VARCHAR(200) NOT NULL, PROP_VALUE VARCHAR(200), PROP_VALUE_EXT "
                + platform.getDBInfo().nativeType(Types.BLOB, null).columnDefinition() + ")", false);
        assertTrue(platform.buildJChemPropertyTableNames().contains(q("JCHEM_PROPS")));
        assertFalse(platform.getJChemPropertyTableNames().contains(q("PARENT")));
        platform.executeDDL(platform.sqlDropTable(q("JCHEM_PROPS")), false);
    }
}

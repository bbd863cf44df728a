/*
 * Runs one database platform against a live database. Before any test, the subclass's SQL resets
 * the schema, and then two tables, an index, a unique constraint, a view and six rows are created.
 * One test instance is shared, so every test sees the fields set in fillDatabase. Tests run in
 * @Order order, and the DDL test, ordered Integer.MAX_VALUE, runs after the unannotated ones.
 * Names are mostly compared upper-cased and sorted, because databases report names in different
 * cases and orders. Tests that add tables drop them again, and the update test rolls its changes
 * back.
 */
package com.im.commons.db;

import com.google.common.base.Strings;
import com.im.commons.base.ThreadContext;
import com.im.commons.db.columnhandling.ColumnHandler;
import com.im.commons.db.columnhandling.ColumnHandlerManager;
import com.im.commons.db.columnhandling.impl.DefaultDBValueHandler;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBConstraintInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBForeignKeyInfo;
import com.im.commons.db.ddl.DBIndexInfo;
import com.im.commons.db.ddl.DBSequenceInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.DBTableInfoProxy;
import com.im.commons.db.ddl.LazyLoader;
import com.im.commons.db.dml.SQLElementFactory;
import com.im.commons.db.dml.SQLJoin;
import com.im.commons.db.dml.SQLSelectColumn;
import com.im.commons.db.dml.SQLSelectElement;
import com.im.commons.db.dml.SQLSelectStatement;
import com.im.commons.db.dml.SQLUpdateStatement;
import com.im.commons.db.dml.SQLWhereClauseCompositeElement;
import com.im.commons.db.dml.SQLWhereClauseTermElement;
import com.im.commons.db.dml.SortColumn;
import com.im.commons.db.dml.TableColumn;
import com.im.commons.db.dml.TableDefinition;
import com.im.commons.db.dml.TermEncoder;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFFeedback;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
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
import org.springframework.transaction.support.TransactionTemplate;

import static org.junit.jupiter.api.Assertions.*;

/**
 * What a platform does on its database: a schema {@code PTEST} with two tables joined by a
 * foreign key, an index on two columns, a unique constraint and a view. Each database's test
 * gives its settings and the SQL that makes the schema anew.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public abstract class AbstractPlatformTest {

    /**
     * Supplies the data source and the DBType that the platform must report.
     */
    protected final TestDatabase db;
    protected final String schema;
    protected BaseDataSource ds;
    protected AbstractDatabasePlatform platform;
    protected JdbcTemplate jt;

    /**
     * The subclass gives its database and the schema name that q puts before every table.
     */
    protected AbstractPlatformTest(TestDatabase db, String schema) {
        this.db = db;
        this.schema = schema;
    }

    /** @return the statements that drop and create the schema {@link #schema} */
    protected abstract String[] resetSchema();

    /**
     * The class that create must return for this database; the test compares classes exactly, so a
     * subclass of it fails.
     */
    protected abstract Class<? extends DatabasePlatform> platformClass();

    /**
     * Qualifies a table with the schema: schema PTEST and table PARENT give PTEST.PARENT, which is
     * also the form of the keys in table-info maps.
     */
    protected String q(String table) {
        return schema + "." + table;
    }

    @BeforeAll
    void fillDatabase() {
        ds = db.dataSource();
        // The platform is chosen from the data source; the test
        // createGivesThePlatformOfTheDatabase checks which class comes back.
        platform = (AbstractDatabasePlatform) AbstractDatabasePlatform.create(ds);
        jt = platform.getJdbcTemplate();
        // The reset runs first, so objects left by an earlier run are gone before the CREATE
        // statements.
        platform.executeDDL(resetSchema(), false);
        // The rows give what later tests count on: parent 3 has a null CODE, children 10 and 11
        // point to parent 1, and child 12 points to parent 2.
        platform.executeDDL(new String[]{
            "CREATE TABLE " + q("PARENT") + " (ID INTEGER NOT NULL, NAME VARCHAR(50) NOT NULL, CODE VARCHAR(20),"
                + " CONSTRAINT PK_PARENT PRIMARY KEY (ID), CONSTRAINT UQ_PARENT_CODE UNIQUE (CODE))",
            "CREATE INDEX IX_PARENT_NAME_CODE ON " + q("PARENT") + " (NAME, CODE DESC)",
            "CREATE TABLE " + q("CHILD") + " (ID INTEGER NOT NULL, PARENT_ID INTEGER, NOTE VARCHAR(100),"
                + " CONSTRAINT PK_CHILD PRIMARY KEY (ID), CONSTRAINT FK_CHILD_PARENT FOREIGN KEY (PARENT_ID) REFERENCES " + q("PARENT") + " (ID))",
            "CREATE VIEW " + q("V_CHILD") + " AS SELECT C.ID, P.NAME FROM " + q("CHILD") + " C JOIN " + q("PARENT") + " P ON P.ID = C.PARENT_ID",
            "INSERT INTO " + q("PARENT") + " (ID, NAME, CODE) VALUES (1, 'alpha', 'A')",
            "INSERT INTO " + q("PARENT") + " (ID, NAME, CODE) VALUES (2, 'beta', 'B')",
            "INSERT INTO " + q("PARENT") + " (ID, NAME) VALUES (3, 'gamma')",
            "INSERT INTO " + q("CHILD") + " (ID, PARENT_ID, NOTE) VALUES (10, 1, 'x')",
            "INSERT INTO " + q("CHILD") + " (ID, PARENT_ID, NOTE) VALUES (11, 1, 'y')",
            "INSERT INTO " + q("CHILD") + " (ID, PARENT_ID, NOTE) VALUES (12, 2, 'z')"
        }, false);
        // Clears what the platform keeps for this URL, so that later reads see the schema as just
        // built.
        AbstractDatabasePlatform.clearAllCaches(ds.getConnectionUrl());
    }

    @AfterAll
    void close() throws Exception {
        ds.close();
    }

    /**
     * Indexes items by upper-cased name. Collectors.toMap throws IllegalStateException when two
     * names are equal once upper-cased, so a column or index reported twice fails here.
     */
    private static <T> Map<String, T> byName(List<T> items, Function<T, String> name) {
        return items.stream().collect(Collectors.toMap(i -> name.apply(i).toUpperCase(), i -> i));
    }

    /**
     * Upper-cases and sorts the names, so a list compares equal whatever case and order the
     * database used; duplicates are kept.
     */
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
        // A fresh data source, so that changing its URL leaves the shared ds alone.
        BaseDataSource other = db.dataSource();
        // No platform factory takes this URL, so create must fail with InitializationException
        // rather than fall back to a default.
        other.setUrl("jdbc:nodb:test");
        assertThrows(InitializationException.class, () -> AbstractDatabasePlatform.create(other));
    }

    @Test
    void readsNamesOfSchemasTablesAndViews() {
        // The check uses contains because the database also lists other schemas.
        assertTrue(upper(platform.getSchemaNames()).contains(schema.toUpperCase()));
        assertEquals(upper("CHILD", "PARENT"), upper(platform.getTableNames(schema)));
        assertEquals(upper("V_CHILD"), upper(platform.getViewNames(schema)));
    }

    /** Checks the structure of the schema, as each way of reading it gives it. */
    protected void assertStructure(Map<String, DBTableInfo> infos) {
        // Keys are qualified names from q, and the view counts as a table, so there are exactly
        // three keys.
        assertEquals(upper(q("CHILD"), q("PARENT"), q("V_CHILD")), upper(infos.keySet()));
        DBTableInfo parent = infos.get(q("PARENT"));
        Map<String, DBColInfo> cols = byName(parent.getColumns(), DBColInfo::getColumnName);
        assertEquals(upper("ID", "NAME", "CODE"), upper(cols.keySet()));
        // NAME must have the native type that the DB info maps VARCHAR to, and its definition must
        // carry the declared size.
        assertEquals(platform.getDBInfo().nativeType(Types.VARCHAR, null).getNativeType(), cols.get("NAME").getNativeType().getNativeType());
        assertEquals("VARCHAR(50)", cols.get("NAME").getColumnDefinition().toUpperCase());
        assertTrue(cols.get("NAME").isRequired());
        assertFalse(cols.get("CODE").isRequired());
        assertEquals(upper("ID"), upper(parent.getPrimaryKeyColumns()));

        Map<String, DBIndexInfo> indexes = byName(parent.getIndexInfo(), DBIndexInfo::getIndexName);
        DBIndexInfo ix = indexes.get("IX_PARENT_NAME_CODE");
        // Index columns come in their declared order; on a failure, the message lists every index
        // found.
        assertEquals(2, ix.getColumns().length, indexes.toString());
        assertEquals("CODE", ix.getColumns()[1].getColumnName().toUpperCase());
        // CODE was declared DESC; isAscending returns a Boolean, so it is compared with
        // Boolean.FALSE.
        assertEquals(Boolean.FALSE, ix.getColumns()[1].isAscending());
        // The lookup uses the column name exactly as the database reported it, not the upper-cased
        // key.
        DBConstraintInfo uq = parent.findUniqueConstraintNameForColumns(new String[]{cols.get("CODE").getColumnName()});
        assertEquals(DBConstraintInfo.Type.U, uq.getType());

        // CHILD has one foreign key; the same key must also appear as exported on PARENT, and its
        // referenced table name is unqualified.
        DBForeignKeyInfo imported = infos.get(q("CHILD")).getImportedFKInfo().get(0);
        assertEquals("FK_CHILD_PARENT", imported.getFkName().toUpperCase());
        assertEquals("PARENT", imported.getPkTableName().toUpperCase());
        assertEquals(upper("PARENT_ID"), upper(imported.getFkColumnNames()));
        assertEquals(upper("ID"), upper(imported.getPkColumnNames()));
        assertEquals("FK_CHILD_PARENT", parent.getExportedFKInfo().get(0).getFkName().toUpperCase());

        DBTableInfo view = infos.get(q("V_CHILD"));
        assertEquals(DBTableInfo.Type.VIEW, view.getType());
        // The view's SQL must mention PARENT; on a failure, the message shows the SQL.
        assertTrue(view.getSQL().toUpperCase().contains("PARENT"), view.getSQL());
        assertEquals(upper("ID", "NAME"), upper(byName(view.getColumns(), DBColInfo::getColumnName).keySet()));
    }

    @Test
    void buildsTableInfosEagerAndThroughTheLazyLoader() {
        assertStructure(platform.buildTableInfosEager(schema, DFFeedback.DEV_NULL));

        List<String> loaded = new ArrayList<>();
        // The loader records each table it is asked for, before doing the full read.
        LazyLoader loader = (s, t, feedback) -> {
            loaded.add(t.toUpperCase());
            return platform.buildTableInfoFull(s, t, null, feedback);
        };
        // Only CHILD is built at once; the other tables come back as proxies that call the loader
        // when first used.
        Map<String, DBTableInfo> infos = platform.buildTableInfos(schema, Collections.singletonList(q("CHILD")), loader, DFFeedback.DEV_NULL);
        // Right after the build, PARENT has not been loaded yet.
        assertTrue(((DBTableInfoProxy) infos.get(q("PARENT"))).isLazy());
        assertFalse(infos.get(q("CHILD")) instanceof DBTableInfoProxy);
        assertStructure(infos);
        // assertStructure touched PARENT and V_CHILD, so the loader ran exactly once for each of
        // them and never for CHILD, which was built directly.
        assertEquals(upper("PARENT", "V_CHILD"), upper(loaded));
    }

    @Test
    void buildsTableInfosWithTheCachedReaders() {
        // Empties the caches before the run, so the cached readers start from nothing; the second
        // clear keeps their results from reaching later tests.
        AbstractDatabasePlatform.clearAllCaches(ds.getConnectionUrl());
        // Inside this context isLoadingSchema is true, and the same eager build must give the same
        // structure.
        ThreadContext.runWith(AbstractDatabasePlatform.getLoadingSchemaContext(), () -> {
            assertTrue(AbstractDatabasePlatform.isLoadingSchema());
            assertStructure(platform.buildTableInfosEager(schema, DFFeedback.DEV_NULL));
        });
        AbstractDatabasePlatform.clearAllCaches(ds.getConnectionUrl());
    }

    private DBTableInfo table(String name) {
        // Reads the full info of one table in the test schema, with null as the third argument.
        return platform.buildTableInfoFull(schema, name, null, DFFeedback.DEV_NULL);
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void ddlOfThePlatformRunsAndShowsInTheStructure() {
        DBDatabaseInfo info = platform.getDBInfo();
        String t1 = q("T1");
        String t2 = q("T2");
        DBDatabaseInfo.NativeType integer = info.nativeType(Types.INTEGER, null);
        // A VARCHAR sized 30; the later size change to 40 is checked against this.
        DBDatabaseInfo.NativeType text = info.nativeType(Types.VARCHAR, null, 30);
        // The batch builds T1 with key ID and a NOTE column, and T2 from two integer columns. It
        // then adds an index, a unique constraint and a cascading foreign key from T2 to T1, adds,
        // renames and alters columns, and rebuilds the index. Each step relies on the ones before
        // it: for example, the rename needs EXTRA to exist.
        platform.executeDDL(new String[]{
            platform.sqlCreateTable(t1, "ID", "NOTE " + text.columnDefinition()),
            platform.sqlCreateTable(t2, Arrays.asList(integer, integer), Arrays.asList("ID", "T1_ID")),
            platform.sqlAddIndex("IX_T1_NOTE", null, t1, new String[]{"NOTE"}, new boolean[]{false}),
            platform.sqlAddUniqueConstraint("UQ_T2_T1", t2, new String[]{"T1_ID"}),
            platform.sqlAddForeignKey("FK_T2_T1", t2, t1, new String[]{"T1_ID"}, new String[]{"ID"}, "CASCADE", null),
            platform.sqlAddColumn(t1, "EXTRA", Integer.class.getName(), integer.getNativeType(), integer.columnDefinition(), "5", false),
            platform.sqlAddColumn(t2, "RATIO", Double.class.getName(), "DOUBLE PRECISION", "DOUBLE PRECISION", null, false),
            platform.sqlAlterColumnName(t1, "EXTRA", "EXTRA2", integer.columnDefinition()),
            platform.sqlAlterColumnRequired(schema, "T1", "NOTE", text.columnDefinition(), null, true),
            platform.sqlAlterColumnDefault(new SchemaQualifiedName(schema, "T1"), "NOTE", String.class, text.getNativeType(), null, "a'b", false),
            platform.sqlRebuildIndex("NOTE", q("IX_T1_NOTE"))
        }, false);
        // the size changes alone: NOT NULL and the default stay
        platform.executeDDL(new String[]{platform.sqlAlterColumnSize(t1, "NOTE", info.nativeType(Types.VARCHAR, null, 40).columnDefinition()),
            platform.sqlCreateView(q("V_T1"), "SELECT ID, NOTE FROM " + t1) + ";\n"}, false);
        DBTableInfo ti1 = table("T1");
        Map<String, DBColInfo> cols = byName(ti1.getColumns(), DBColInfo::getColumnName);
        assertEquals(upper("ID", "NOTE", "EXTRA2"), upper(cols.keySet()));
        // Default values are reported as text; the quote in "a'b" must come back unchanged.
        assertEquals("5", cols.get("EXTRA2").getDefaultValue());
        assertEquals("a'b", cols.get("NOTE").getDefaultValue());
        assertTrue(cols.get("NOTE").isRequired());
        // The size is now 40, while NOT NULL and the default were checked above to have survived
        // the change.
        assertEquals("VARCHAR(40)", cols.get("NOTE").getColumnDefinition().toUpperCase());
        assertTrue(byName(ti1.getIndexInfo(), DBIndexInfo::getIndexName).containsKey("IX_T1_NOTE"));
        assertEquals(upper("ID"), upper(ti1.getPrimaryKeyColumns()));
        DBTableInfo ti2 = table("T2");
        assertEquals("CASCADE", ti2.getImportedFKInfo().get(0).getDeleteAction());
        assertTrue(byName(ti2.getUniqueConstraints(), DBConstraintInfo::getConstraintName).containsKey("UQ_T2_T1"));
        assertTrue(upper(platform.getViewNames(schema)).contains("V_T1"));
        // sqlNow must run as a query that yields a timestamp.
        assertNotNull(jt.queryForObject(platform.sqlNow(), java.sql.Timestamp.class));

        String seq = q("SEQ_T1");
        platform.executeDDL(platform.sqlCreateSequence(seq), false);
        // The first two values are 1 and 2, so the sequence starts at 1 and steps by 1; the
        // increment is reported as the text "1".
        assertEquals(1, jt.queryForObject(platform.sqlRetrieveSequence(seq), Integer.class));
        assertEquals(2, jt.queryForObject(platform.sqlRetrieveSequence(seq), Integer.class));
        DBSequenceInfo seqInfo = platform.buildSequenceInfo(schema).stream().filter(i -> i.getSequenceName().equalsIgnoreCase("SEQ_T1")).findFirst().get();
        assertEquals("1", seqInfo.getIncrement());
        assertEquals(seqInfo.getSequenceName(), platform.buildSequenceInfo(schema, "SEQ_T1").getSequenceName());
        // An unknown sequence gives null rather than an exception.
        assertNull(platform.buildSequenceInfo(schema, "SEQ_NONE"));

        // The foreign key is dropped before the unique constraint, and the primary key it
        // referenced is dropped after it; T2 is then renamed to T2B.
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
        // The second column, NOTE, has no default any more, since its default was set to null.
        assertNull(ti1.getColumn(ti1.getColumns().get(1).getColumnName()).getDefaultValue());
        assertTrue(ti1.getPrimaryKeyColumns().isEmpty());
        assertFalse(byName(ti1.getIndexInfo(), DBIndexInfo::getIndexName).containsKey("IX_T1_NOTE"));
        DBTableInfo ti2b = table("T2B");
        assertTrue(ti2b.getImportedFKInfo().isEmpty());
        assertTrue(ti2b.getUniqueConstraints().isEmpty());
        assertFalse(upper(platform.getViewNames(schema)).contains("V_T1"));

        // T2B goes before T1, which leaves only the two tables from fillDatabase.
        platform.executeDDL(new String[]{platform.sqlDropTable(q("T2B")), platform.sqlDropTable(t1)}, false);
        assertEquals(upper("CHILD", "PARENT"), upper(platform.getTableNames(schema)));
    }

    @Test
    void offeredForeignKeyActionsAreAcceptedAndKept() {
        DBDatabaseInfo info = platform.getDBInfo();
        // First every ON UPDATE action is tried, then every ON DELETE action, each on a new table
        // FKA that references PARENT.ID.
        for (boolean onDelete : new boolean[]{false, true}) {
            for (String action : onDelete ? info.supportedForeignKeyOnDeleteValues() : info.supportedForeignKeyOnUpdateValues()) {
                // The default 1 on FKA.ID points at an existing parent row, which an action that
                // sets the default would need.
                platform.executeDDL(new String[]{"CREATE TABLE " + q("FKA") + " (ID INTEGER DEFAULT 1)", platform.sqlAddForeignKey("FK_FKA", q("FKA"),
                        q("PARENT"), new String[]{"ID"}, new String[]{"ID"}, onDelete ? action : null, onDelete ? null : action)}, false);
                DBForeignKeyInfo fk = table("FKA").getImportedFKInfo().get(0);
                // FKA is dropped before the assertion, so a failed check does not leave it behind
                // for the next action.
                platform.executeDDL(platform.sqlDropTable(q("FKA")), false);
                // Derby's metadata gives an update rule that follows the delete rule
                if (onDelete || db.type != DBType.DERBY) {
                    assertEquals(action, onDelete ? fk.getDeleteAction() : fk.getUpdateAction());
                }
            }
        }
    }

    @Test
    void metaTablesAreCreatedAndServeThePlatformsSql() {
        // Drops any meta tables left from an earlier run, in the reverse of the sorted order. A
        // table that does not exist yet makes its drop throw DataAccessException, which is
        // ignored.
        List<String> metaTables = new ArrayList<>(platform.getMetaTableNamesSorted());
        Collections.reverse(metaTables);
        for (String table : metaTables) {
            try {
                platform.executeDDL(platform.sqlDropTable(table), false);
            } catch (DataAccessException missing) {
                // not there yet
            }
        }
        // Creates the schema, item-info and views tables first; the views-table update then runs
        // against them.
        platform.executeDDL(new String[]{platform.sqlCreateIJCSchemaTable(), platform.sqlCreateIJCItemInfoTable(), platform.sqlCreateIJCViewsTable()}, false);
        platform.executeDDL(platform.sqlUpdateIJCViewsTable(), false);
        // Runs the platform's remaining meta-table DDL; IJC_VIEWS and IJC_CUSTOM_ITEMS are dropped
        // between creates, so the order of this array matters.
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

        // Schema S1 gets its own row and one entity at index 1, so the next entity index is 2, and
        // S1 holds two rows.
        jt.update(platform.sqlSchemaMetaDataInsert(), "S1", "S1", 1, DBCommonConstants.GENERIC_TYPE_SCHEMA, "schema", null, "root");
        jt.update(platform.sqlSchemaMetaDataInsert(), "S1", "E1", 1, DBCommonConstants.GENERIC_TYPE_ENTITY, "entity", "S1", "value");
        assertEquals(2, jt.queryForObject(platform.sqlSchemaMetaDataNextIndex(), Integer.class, "S1", "S1", DBCommonConstants.GENERIC_TYPE_ENTITY));
        assertEquals(2, jt.queryForList(platform.sqlSelectFromIjcSchema(), "S1").size());
        assertEquals("value", jt.queryForList(platform.sqlSelectFromIjcSchemaByType(), "S1", DBCommonConstants.GENERIC_TYPE_ENTITY).get(0).get("ITEM_VALUE"));
        platform.checkSchemaExistence("S1");
        // A schema with no rows must raise SchemaDoesNotExistException.
        assertThrows(SchemaDoesNotExistException.class, () -> platform.checkSchemaExistence("S2"));

        // The true form stores 1.0, the false form then replaces it with 2.0, and reading gives
        // 2.0.
        jt.update(platform.sqlSetDBSchemaVersion(true), "1.0", "S1");
        jt.update(platform.sqlSetDBSchemaVersion(false), "2.0", "S1");
        assertEquals("2.0", jt.queryForObject(platform.sqlGetDBSchemaVersion(), String.class, "S1"));

        // One custom item at index 1 makes the next view index 2.
        jt.update(platform.sqlInsertRow(new SchemaQualifiedName(null, "IJC_CUSTOM_ITEMS"), Arrays.asList("SCHEMA_ID", "ITEM_ID", "GENERIC_TYPE", "ITEM_INDEX")),
                "S1", "C1", DBCommonConstants.GENERIC_TYPE_LIST, 1);
        assertEquals(2, jt.queryForObject(platform.sqlViewMetaDataNextIndex(), Integer.class, "S1", "C1"));
        assertEquals(1, jt.queryForList(platform.sqlSelectFromIjcCustomItems(), "S1").size());
        jt.update(platform.sqlInsertSharing(), "S1", "C1", "ROLE_USER", "READ");
        assertEquals("READ", jt.queryForList(platform.sqlQueryForCustomItemSharing(), "S1", "C1").get(0).get("PRIV"));
        // Deleting the sharing of C1 removes exactly the one row just added.
        assertEquals(1, jt.update(platform.sqlDeleteSharing(), "S1", "C1"));

        jt.update(platform.getAddUserRoleSql(), "ROLE_USER", "Users");
        jt.update(platform.getAddUserSql(), "joe", "secret", true, false, 0);
        jt.update(platform.getAddAuthoritySql(), "joe", "ROLE_USER");
        // The database refuses an authority whose role was never added.
        assertThrows(DataAccessException.class, () -> jt.update(platform.getAddAuthoritySql(), "joe", "ROLE_NONE"));
        assertEquals(1, jt.queryForList(platform.sqlSelectFromIjcAuthorities()).size());
        // Sets a new password with expiry on and 30 days, which the next two queries read back for
        // joe.
        jt.update(platform.getUpdatePasswordSql(), "new", true, 30, "joe");
        assertEquals(30, jt.queryForObject(platform.getPasswordDaysSql(), Integer.class, "joe"));
        assertTrue(jt.queryForObject(platform.getPasswordExpiresSql(), Boolean.class, "joe"));
        // Each change to joe's account, and finally the account itself, affects exactly one row.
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
        // Compares the second column of the first row, in the column order the query returns, with
        // the CONTROL value 2.
        assertEquals(2, jt.queryForList(platform.sqlSelectFromIjcItemUserByUser(), "E1", "U1", 2).get(0).values().toArray()[1]);
    }

    @Test
    void findsPropertyTables() {
        // A table with PROP_NAME, PROP_VALUE and a binary PROP_VALUE_EXT must be found as a
        // property table, while PARENT must not be.
        platform.executeDDL("CREATE TABLE " + q("JCHEM_PROPS") + " (PROP_NAME VARCHAR(200) NOT NULL, PROP_VALUE VARCHAR(200), PROP_VALUE_EXT "
                + platform.getDBInfo().nativeType(Types.BLOB, null).columnDefinition() + ")", false);
        assertTrue(platform.buildJChemPropertyTableNames().contains(q("JCHEM_PROPS")));
        assertFalse(platform.getJChemPropertyTableNames().contains(q("PARENT")));
        platform.executeDDL(platform.sqlDropTable(q("JCHEM_PROPS")), false);
    }

    /** @return the column of the table by its name, as the database writes it */
    private TableColumn column(DBTableInfo table, String name, int jdbcType) {
        // The name is looked up upper-cased, but TableColumn receives it in the database's own
        // case.
        return new TableColumn(new TableDefinition(table), byName(table.getColumns(), DBColInfo::getColumnName).get(name).getColumnName(), jdbcType);
    }

    private List<List<Object>> rows(String sql, Object... args) {
        return jt.query(sql, (rs, i) -> {
            List<Object> row = new ArrayList<>();
            for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                Object value = rs.getObject(c);
                // Numbers become ints, so that rows compare with Integer literals whatever numeric
                // type the driver returns.
                row.add(value instanceof Number ? (Object) ((Number) value).intValue() : value);
            }
            return row;
        }, args);
    }

    @Test
    void selectStatementsRunWithJoinsListsOrderAndGrouping() {
        DBTableInfo parent = table("PARENT");
        DBTableInfo child = table("CHILD");
        TableColumn parentId = column(parent, "ID", Types.INTEGER);
        TableColumn name = column(parent, "NAME", Types.VARCHAR);
        TableColumn childParent = column(child, "PARENT_ID", Types.INTEGER);
        TableColumn note = column(child, "NOTE", Types.VARCHAR);
        SQLElementFactory f = new SQLElementFactory(platform.getDBInfo());
        // The join runs from PARENT.ID to CHILD.PARENT_ID; NOTE is selected through it, and NAME
        // is selected from PARENT directly.
        SQLJoin join = new SQLJoin(new SQLJoin.Path(Collections.singletonList(parentId), Collections.singletonList(childParent)));

        SQLSelectStatement s = f.createSelectStatement();
        s.addSelectElement(new SQLSelectColumn(name, SQLJoin.NO_JOIN));
        s.addSelectElement(new SQLSelectColumn(note, join));
        SQLWhereClauseCompositeElement or = SQLElementFactory.createOrClause();
        or.addElement(f.createWhereClauseInListElement(note, Arrays.asList("x", "z")));
        or.addElement(f.createWhereClauseTermElement(name, SQLWhereClauseTermElement.SQL_OPERATORS.EQUALS, Collections.singletonList("beta")));
        s.addWhereClauseElement(or, SQLWhereClauseCompositeElement.Type.AND);
        s.addWhereClauseElement(f.createWhereClauseNotInListElement(note, new Object[]{"y"}), SQLWhereClauseCompositeElement.Type.AND);
        s.getOrderByClause().addColumns(new SortColumn(note, false));
        // The rows alpha/x, alpha/y and beta/z pass (NOTE in x,z or NAME = beta) but y is
        // excluded; NOTE descending then gives beta/z before alpha/x.
        assertEquals(Arrays.asList(Arrays.asList("beta", "z"), Arrays.asList("alpha", "x")), rows(s.generateSql()));

        // a wildcard in a CONTAINS, ENDS_WITH or STARTS_WITH value matches only itself
        SQLSelectStatement like = f.createSelectStatement();
        like.addSelectElement(new SQLSelectColumn(name, SQLJoin.NO_JOIN));
        SQLWhereClauseCompositeElement likeOr = SQLElementFactory.createOrClause();
        // The names are alpha, beta and gamma. An unescaped "_" would match every name, so only
        // ENDS_WITH "ta" may match, and it gives beta.
        likeOr.addElement(f.createWhereClauseTermElement(name, SQLWhereClauseTermElement.SQL_OPERATORS.CONTAINS, Collections.singletonList("_")));
        likeOr.addElement(f.createWhereClauseTermElement(name, SQLWhereClauseTermElement.SQL_OPERATORS.ENDS_WITH, Collections.singletonList("ta")));
        like.addWhereClauseElement(likeOr, SQLWhereClauseCompositeElement.Type.AND);
        assertEquals(Arrays.asList(Arrays.asList("beta")), rows(like.generateSql()));

        // lists longer than the database takes are split; the last chunk holds one value
        int max = platform.getDBInfo().getMaxElementsInList();
        List<Integer> many = new ArrayList<>();
        // The values 3 to max+2 fill one chunk, and the 1 added last forms a second chunk. Only
        // IDs 1 and 3 exist among them, so the ascending result is 1, 3.
        for (int i = 3; i < max + 3; i++) {
            many.add(i);
        }
        many.add(1);
        SQLSelectStatement in = f.sqlSelectInList(Collections.singletonList(new SQLSelectColumn(parentId, SQLJoin.NO_JOIN)), parentId, many);
        in.getOrderByClause().addColumns(new SortColumn(parentId, true));
        assertEquals(Arrays.asList(Arrays.asList(1), Arrays.asList(3)), rows(in.generateSql()));
        SQLSelectStatement notIn = f.createSelectStatement();
        notIn.addSelectElement(new SQLSelectColumn(parentId, SQLJoin.NO_JOIN));
        notIn.addWhereClauseElement(f.createWhereClauseNotInListElement(parentId, many), SQLWhereClauseCompositeElement.Type.AND);
        // NOT IN over both chunks must keep only IDs outside every chunk, which leaves 2.
        assertEquals(Arrays.asList(Arrays.asList(2)), rows(notIn.generateSql()));

        SQLSelectStatement grouped = f.createSelectStatement();
        grouped.addSelectElement(new SQLSelectColumn(childParent, SQLJoin.NO_JOIN));
        grouped.addSelectElement(f.createSelectFunction(new TableDefinition(child), "COUNT(*)", "CNT"));
        grouped.getGroupByClause().addColumns(childParent);
        grouped.getOrderByClause().addColumns(new SortColumn(childParent, false));
        // Parent 1 has two children and parent 2 has one; PARENT_ID descending gives (2,1), then
        // (1,2).
        assertEquals(Arrays.asList(Arrays.asList(2, 1), Arrays.asList(1, 2)), rows(grouped.generateSql()));
        grouped = f.createSelectStatement();
        grouped.addSelectElement(new SQLSelectColumn(childParent, SQLJoin.NO_JOIN));
        grouped.addSelectElement(f.createSelectFunction(new TableDefinition(child), "COUNT(*)", "CNT"));
        grouped.getGroupByClause().addColumns(childParent).setRollup(true);
        // With ROLLUP, PostgreSQL must refuse to generate SQL; the other databases add a total row
        // with a null key and a count of 3.
        if (db.type == DBType.POSTGRESQL) {
            assertThrows(UnsupportedOperationException.class, grouped::generateSql);
        } else {
            assertTrue(rows(grouped.generateSql()).contains(Arrays.asList(null, 3)));
        }

        SQLSelectStatement distinct = f.createSelectStatement();
        distinct.setDistinct(true);
        distinct.addSelectElement(new SQLSelectColumn(name, SQLJoin.NO_JOIN));
        distinct.getOrderByClause().addColumns(new SortColumn(parentId, false));
        // DISTINCT names ordered by ID descending give gamma, beta, alpha.
        assertEquals(Arrays.asList("gamma", "beta", "alpha"), rows(distinct.generateSql()).stream().map(r -> r.get(0)).collect(Collectors.toList()));
        // CHILD references parents 1 and 2, so the distinct PARENT_IDs are 1 and 2.
        assertEquals(Arrays.asList(Arrays.asList(1), Arrays.asList(2)), rows(f.sqlSelectDistinct(new TableDefinition(child), new String[]{childParent.getColumn()}).generateSql()));
        List<SQLSelectElement> noteOnly = Collections.singletonList(new SQLSelectColumn(note, SQLJoin.NO_JOIN));
        // The prepared selects take their keys as parameters: parent 2 gives note z, and parent 1
        // with ID 11 gives y.
        assertEquals(Arrays.asList(Arrays.asList("z")), rows(f.sqlSelectPS(noteOnly, childParent).generateSql(), 2));
        assertEquals(Arrays.asList(Arrays.asList("y")), rows(f.sqlSelectPSmore(noteOnly, Arrays.asList(childParent, column(child, "ID", Types.INTEGER))).generateSql(), 1, 11));
    }

    @Test
    void updateStatementChangesTheSelectedRows() {
        DBTableInfo child = table("CHILD");
        TableColumn note = column(child, "NOTE", Types.VARCHAR);
        TableColumn childParent = column(child, "PARENT_ID", Types.INTEGER);
        TransactionTemplate tx = new TransactionTemplate(platform.getTransactionManager());
        // Everything in this block runs in one transaction that is marked rollback-only at the
        // end, so CHILD is unchanged afterwards.
        tx.executeWithoutResult(status -> {
            SQLUpdateStatement u = new SQLUpdateStatement(new TermEncoder(platform.getDBInfo()));
            u.setTable(new SchemaQualifiedName(schema, child.getName()));
            u.setIdColumnName(column(child, "ID", Types.INTEGER).getColumn());
            // The Java text is w'q\n\ with literal backslashes; its quote and backslashes must
            // reach the row unchanged.
            u.addValue(note.getColumn(), Types.VARCHAR, "w'q\\n\\");
            // PARENT_ID becomes a bind parameter; its value 2 is supplied when the statement runs.
            u.bindVariable(childParent.getColumn());
            u.addWhereClause(new SQLElementFactory(platform.getDBInfo()).createWhereClauseTermElement(note, SQLWhereClauseTermElement.SQL_OPERATORS.EQUALS, Collections.singletonList("y")),
                    SQLWhereClauseCompositeElement.Type.AND);
            // The preview select returns ID, NOTE and PARENT_ID of the row the update will hit:
            // 11, y, 1.
            assertEquals(Arrays.asList(Arrays.asList(11, "y", 1)), rows(u.createSelectSql()));
            assertEquals(1, jt.update(u.generateSql(), 2));
            assertEquals(Arrays.asList(Arrays.asList(2, "w'q\\n\\")), rows("SELECT PARENT_ID, NOTE FROM " + q("CHILD") + " WHERE ID = 11"));

            SQLUpdateStatement all = new SQLUpdateStatement(new TermEncoder(platform.getDBInfo()));
            all.setTable(new SchemaQualifiedName(schema, child.getName()));
            all.addValue(note.getColumn(), Types.VARCHAR, "all");
            all.setUpdateAllRows();
            // With every row selected, all three CHILD rows change.
            assertEquals(3, jt.update(all.generateSql()));
            status.setRollbackOnly();
        });
        // After the rollback, row 11 holds its first note again.
        assertEquals(Arrays.asList(Arrays.asList("y")), rows("SELECT NOTE FROM " + q("CHILD") + " WHERE ID = 11"));
    }

    @Test
    void columnHandlersBindAndReadEachJavaTypeAndLiteralsGiveDefaults() {
        DBDatabaseInfo info = platform.getDBInfo();
        // The three arrays run in parallel: entry i gives column Ci its Java type, its JDBC type
        // and the value written to it.
        Class<?>[] types = {String.class, String.class, byte[].class, Date.class, Boolean.class, Float.class, Double.class, Integer.class, Long.class};
        int[] jdbcTypes = {Types.VARCHAR, Types.CLOB, Types.BLOB, Types.TIMESTAMP, Types.BOOLEAN, Types.REAL, Types.DOUBLE, Types.INTEGER, Types.BIGINT};
        // The long text is 5000 characters, more than any VARCHAR column here holds, and 1L << 40
        // does not fit in an int.
        Object[] values = {"it's", Strings.repeat("long text ", 500), new byte[]{1, 2, 3}, new Date(1577934245000L), true, 1.5f, 2.25, 42, 1L << 40};
        List<DBDatabaseInfo.NativeType> nativeTypes = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < types.length; i++) {
            // Only the VARCHAR column gets a size, 40, which is enough for "it's".
            nativeTypes.add(jdbcTypes[i] == Types.VARCHAR ? info.nativeType(Types.VARCHAR, null, 40) : info.nativeType(jdbcTypes[i], null));
            names.add("C" + i);
        }
        platform.executeDDL(platform.sqlCreateTable(q("VALS"), nativeTypes, names), false);
        try {
            Map<String, DBColInfo> cols = byName(table("VALS").getColumns(), DBColInfo::getColumnName);
            List<ColumnHandler> handlers = new ArrayList<>();
            StringBuilder placeholders = new StringBuilder();
            for (int i = 0; i < types.length; i++) {
                DBColInfo col = cols.get("C" + i);
                handlers.add(new ColumnHandlerManager<>(types[i], info).createColumnHandler(col.getColumnName(), col.getJdbcType(), col.getColumnType()));
                // Each handler makes its own placeholder, which need not be a plain "?".
                placeholders.append(i > 0 ? ", " : "").append(handlers.get(i).createPlaceHolder());
            }
            jt.update("INSERT INTO " + q("VALS") + " (" + String.join(", ", names) + ") VALUES (" + placeholders + ")", ps -> {
                for (int i = 0; i < values.length; i++) {
                    // Parameters are 1-based, so value i binds at position i + 1.
                    handlers.get(i).bindValue(ps, i + 1, values[i]);
                }
            });
            jt.query("SELECT * FROM " + q("VALS"), rs -> {
                for (int i = 0; i < values.length; i++) {
                    Object read = handlers.get(i).readValue(rs);
                    if (read instanceof byte[]) {
                        assertArrayEquals((byte[]) values[i], (byte[]) read);
                    } else {
                        // Dates are compared by their millisecond time, so a Timestamp read back
                        // equals the Date written; the message names the column.
                        assertEquals(values[i] instanceof Date ? ((Date) values[i]).getTime() : values[i], read instanceof Date ? ((Date) read).getTime() : read, "C" + i);
                    }
                }
            });

            DBColInfo c7 = cols.get("C7");
            DefaultDBValueHandler<Integer> valueHandler = new DefaultDBValueHandler<>(new String[]{c7.getColumnName()}, new int[]{c7.getJdbcType()},
                    new DBDatabaseInfo.ColumnSQLType[]{c7.getColumnType()}, Integer.class, new Class[]{Integer.class}, info);
            // Binds the value 7 for C7 of the single row, which the handler's row mapper then
            // reads back.
            jt.update("UPDATE " + q("VALS") + " SET C7 = ?", ps -> valueHandler.bindVariable(ps, 7, new int[]{1}));
            assertEquals(Collections.singletonList(7), jt.query("SELECT C7 FROM " + q("VALS"), valueHandler.createRowMapper()));

            // TRUE and FALSE on a boolean and on a number column
            jt.update("INSERT INTO " + q("VALS") + " (C0, C4, C7) VALUES ('f', ?, 0)", false);
            SQLElementFactory f = new SQLElementFactory(info);
            DBTableInfo vals = table("VALS");
            // The row "it's" has C4 true and C7 7, and the row "f" has false and 0. TRUE must pick
            // "it's" and FALSE must pick "f" on the boolean and on the integer column alike.
            for (String c : new String[]{"C4", "C7"}) {
                for (SQLWhereClauseTermElement.SQL_OPERATORS op : new SQLWhereClauseTermElement.SQL_OPERATORS[]{SQLWhereClauseTermElement.SQL_OPERATORS.TRUE, SQLWhereClauseTermElement.SQL_OPERATORS.FALSE}) {
                    SQLSelectStatement s = f.createSelectStatement();
                    s.addSelectElement(new SQLSelectColumn(column(vals, "C0", Types.VARCHAR), SQLJoin.NO_JOIN));
                    s.addWhereClauseElement(f.createWhereClauseTermElement(column(vals, c, cols.get(c).getJdbcType()), op), SQLWhereClauseCompositeElement.Type.AND);
                    assertEquals(Arrays.asList(Arrays.asList(op == SQLWhereClauseTermElement.SQL_OPERATORS.TRUE ? "it's" : "f")), rows(s.generateSql()), c + " " + op);
                }
            }
            if (db.type != DBType.DERBY) {
                // text written for a binary column is a literal of its bytes
                byte[] bytes = "a'b\\c".getBytes();
                // The handler writes the bytes, which hold a quote and a backslash, as a literal
                // placed straight into the SQL; reading them back must give the same bytes.
                jt.update("UPDATE " + q("VALS") + " SET C2 = " + handlers.get(2).writeValue(bytes) + " WHERE C0 = 'f'");
                assertArrayEquals(bytes, jt.queryForObject("SELECT C2 FROM " + q("VALS") + " WHERE C0 = 'f'", byte[].class));
            }

            // Each entry gives a Java type, a native type, the default as text, and the value
            // expected when it is read back.
            Object[][] defaults = {
                {String.class, info.nativeType(Types.VARCHAR, null, 20), "it's", "it's"},
                {Integer.class, info.nativeType(Types.INTEGER, null), "7", 7},
                {Boolean.class, info.nativeType(Types.BOOLEAN, null), "true", true},
                {Date.class, info.nativeType(Types.DATE, null), "2020-01-02", java.sql.Date.valueOf("2020-01-02")},
                {Date.class, info.nativeType(Types.TIMESTAMP, null), "2020-01-02 03:04:05", java.sql.Timestamp.valueOf("2020-01-02 03:04:05")}
            };
            for (int i = 0; i < defaults.length; i++) {
                DBDatabaseInfo.NativeType nt = (DBDatabaseInfo.NativeType) defaults[i][1];
                platform.executeDDL(platform.sqlAddColumn(q("VALS"), "D" + i, ((Class<?>) defaults[i][0]).getName(), nt.getNativeType(),
                        nt.columnDefinition(), (String) defaults[i][2], false), false);
            }
            // Only C0 is given, so every D column takes its default.
            jt.update("INSERT INTO " + q("VALS") + " (C0) VALUES ('d')");
            Map<String, Object> row = jt.queryForMap("SELECT D0, D1, D2, D3, D4 FROM " + q("VALS") + " WHERE C0 = 'd'");
            for (int i = 0; i < defaults.length; i++) {
                Object value = row.get("D" + i);
                Object expected = defaults[i][3];
                // Drivers return a boolean as a number, and dates as LocalDate or LocalDateTime,
                // so values are converted to the expected Java type before comparing.
                if (expected instanceof Boolean) {
                    value = value instanceof Number ? ((Number) value).intValue() != 0 : value;
                } else if (expected instanceof Integer) {
                    value = ((Number) value).intValue();
                } else if (expected instanceof java.sql.Date) {
                    value = value instanceof java.time.LocalDate ? java.sql.Date.valueOf((java.time.LocalDate) value) : value;
                } else if (expected instanceof java.sql.Timestamp) {
                    value = value instanceof java.time.LocalDateTime ? java.sql.Timestamp.valueOf((java.time.LocalDateTime) value) : value;
                }
                assertEquals(expected, value, "D" + i);
            }
        } finally {
            // VALS is dropped even when an assertion fails, so a rerun starts without it.
            platform.executeDDL(platform.sqlDropTable(q("VALS")), false);
        }
    }
}

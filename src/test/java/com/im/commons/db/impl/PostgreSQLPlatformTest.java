/*
 * Runs the shared platform tests against PostgreSQL, resetting ptest as a schema that is dropped
 * with CASCADE so its tables go with it. The added test checks that table, foreign key, index and
 * constraint reads fail inside a transaction aborted by a failed query. Once that transaction has
 * rolled back, the same reads must query again and return data, so a failure is never kept as a
 * cached result. It relies on tables PARENT, CHILD and V_CHILD in the schema.
 */
package com.im.commons.db.impl;

import com.im.commons.db.AbstractDatabasePlatform;
import com.im.commons.db.AbstractPlatformTest;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.TestDatabase;
import com.im.commons.db.ddl.DBConstraintInfo;
import com.im.commons.db.ddl.DBIndexInfo;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.ThrowingSupplier;
import org.springframework.transaction.support.TransactionTemplate;

import static org.junit.jupiter.api.Assertions.*;

class PostgreSQLPlatformTest extends AbstractPlatformTest {

    PostgreSQLPlatformTest() {
        super(TestDatabase.POSTGRESQL, "ptest");
    }

    @Override
    protected String[] resetSchema() {
        return new String[]{"DROP SCHEMA IF EXISTS ptest CASCADE", "CREATE SCHEMA ptest"};
    }

    @Override
    protected Class<? extends DatabasePlatform> platformClass() {
        return PostgreSQLDatabasePlatform.class;
    }

    @Test
    void cachedReadersReadAgainAfterAFailedQueryAndGiveTheAskedTableAlone() throws Throwable {
        // Starts from empty caches for this URL. Without this, results cached by earlier tests
        // would be served without a query, and the reads inside the aborted transaction would not
        // fail.
        AbstractDatabasePlatform.clearAllCaches(ds.getConnectionUrl());
        List<ThrowingSupplier<Collection<?>>> reads = Arrays.asList(
            () -> {
                DBTableInfoReader reader = new DBTableInfoReader(jt, platform.getDBInfo());
                reader.execute(schema, "PARENT", true);
                return reader.getTables();
            },
            () -> platform.buildImportedForeignKeyInfoForTable(schema, "CHILD", true),
            () -> platform.buildIndexInfoForTable(schema, "PARENT", true),
            () -> platform.buildConstraintInfosForTable(schema, "PARENT", null, true));
        // The transaction binds one connection, so the readers run on the connection whose
        // transaction the failed SELECT aborts.
        new TransactionTemplate(platform.getTransactionManager()).executeWithoutResult(status -> {
            // an aborted transaction fails every query
            assertThrows(Exception.class, () -> jt.execute("SELECT 1 / 0"));
            for (ThrowingSupplier<Collection<?>> read : reads) {
                // Each read must throw rather than quietly return an empty collection.
                assertThrows(Exception.class, read::get);
            }
            // Makes the template roll back instead of trying to commit the aborted transaction.
            status.setRollbackOnly();
        });
        for (ThrowingSupplier<Collection<?>> read : reads) {
            // Had a failed read left an empty entry in the cache, this would find it empty.
            assertFalse(read.get().isEmpty());
        }
        DBConstraintInfoReader constraints = new DBConstraintInfoReader(jt, platform.getDBInfo());
        // All constraint types are asked for V_CHILD. The keys must be just "v_child", in
        // lowercase, so the reader returns the asked table alone.
        assertEquals(Collections.singleton("v_child"), constraints.build(schema, "V_CHILD", EnumSet.allOf(DBConstraintInfo.Type.class), true).keySet());
        // Clears the cache again so the index builds below start empty.
        AbstractDatabasePlatform.clearAllCaches(ds.getConnectionUrl());

        // a reader that builds twice reads the same indexes
        DBIndexInfoReader indexes = new DBIndexInfoReader(jt, platform.getDBInfo());
        // Turns each index into its name followed by its column list. For example, an index X on
        // columns A and B gives "X[A, B]".
        Function<List<DBIndexInfo>, List<String>> describe = list -> list.stream()
                .map(i -> i.getIndexName() + Arrays.stream(i.getColumns()).map(DBIndexInfo.Column::getColumnName).collect(Collectors.toList()))
                .collect(Collectors.toList());
        List<String> first = describe.apply(indexes.build(schema, "PARENT", false).get("PARENT"));
        // A second build with the same reader must give the same names and columns in the same
        // order, with nothing added or duplicated.
        assertEquals(first, describe.apply(indexes.build(schema, "PARENT", false).get("PARENT")));
        // PARENT must have three indexes; the list is printed on failure.
        assertEquals(3, first.size(), first.toString());
    }
}

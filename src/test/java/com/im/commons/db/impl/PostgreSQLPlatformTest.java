package com.im.commons.db.impl;

import com.im.commons.db.AbstractPlatformTest;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.TestDatabase;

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
}

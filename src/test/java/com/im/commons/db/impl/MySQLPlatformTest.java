/*
 * Runs the shared platform tests from AbstractPlatformTest against the MariaDB test database with
 * MySQLDatabasePlatform. Here ptest is reset as a whole database, because in MySQL and MariaDB a
 * schema is a database.
 */
package com.im.commons.db.impl;

import com.im.commons.db.AbstractPlatformTest;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.TestDatabase;

class MySQLPlatformTest extends AbstractPlatformTest {

    MySQLPlatformTest() {
        super(TestDatabase.MARIADB, "ptest");
    }

    @Override
    protected String[] resetSchema() {
        return new String[]{"DROP DATABASE IF EXISTS ptest", "CREATE DATABASE ptest"};
    }

    @Override
    protected Class<? extends DatabasePlatform> platformClass() {
        return MySQLDatabasePlatform.class;
    }
}

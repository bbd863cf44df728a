/*
 * Runs the shared AbstractPlatformTest checks on Derby in schema PTEST, recreating the schema on
 * reset and expecting DerbyDatabasePlatform as the platform class.
 */
package com.im.commons.db.impl;

import com.im.commons.db.AbstractPlatformTest;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.TestDatabase;

class DerbyPlatformTest extends AbstractPlatformTest {

    DerbyPlatformTest() {
        super(TestDatabase.DERBY, "PTEST");
    }

    @Override
    protected String[] resetSchema() {
        return new String[]{"CREATE SCHEMA PTEST"};
    }

    @Override
    protected Class<? extends DatabasePlatform> platformClass() {
        return DerbyDatabasePlatform.class;
    }
}

package com.im.commons.db.util;

import java.sql.SQLException;

/**
 * JDBC tuning utilities.
 */
public abstract class FetchSizeComputation {

    /**
     * Works like ResultSet.next(), with additional optimisations (tweaking
     * fetchSize while iterating).
     *
     * @return ResultSet.next()
     *
     * @throws SQLException
     */
    public abstract boolean next() throws SQLException;
}

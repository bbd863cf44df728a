package com.im.commons.db.datasource;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbcp2.DelegatingConnection;
import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.impl.BaseGenericObjectPool;

/**
 * The connection a thread shares while it holds it: each
 * {@link BaseDataSource#getConnection()} adds a reference, each close removes
 * one, and the last close hands the pooled connection back. Once the data
 * source has closed its pool, the first close ends the connection.
 */
final class BdsDelegatingConnection extends DelegatingConnection<Connection> {

    private final BaseDataSource bds;
    private final ObjectPool<? extends Connection> pool;
    private int referenceCount;

    private BdsDelegatingConnection(BaseDataSource bds, Connection pooled, ObjectPool<? extends Connection> pool) {
        super(pooled);
        this.bds = bds;
        this.pool = pool;
    }

    static BdsDelegatingConnection create(BaseDataSource bds, Connection pooled, ObjectPool<? extends Connection> pool) {
        return new BdsDelegatingConnection(bds, pooled, pool);
    }

    synchronized int getReferenceCount() {
        return referenceCount;
    }

    synchronized void incrementReferenceCount() {
        referenceCount++;
    }

    boolean isOwningPool(ObjectPool<?> connectionPool) {
        return pool == connectionPool;
    }

    @Override
    public void close() throws SQLException {
        synchronized (this) {
            if (isClosedInternal() || --referenceCount > 0 && !((BaseGenericObjectPool<?>) pool).isClosed()) {
                return;
            }
        }
        try {
            super.close();
        } finally {
            bds.connectionClosed(this);
        }
    }
}

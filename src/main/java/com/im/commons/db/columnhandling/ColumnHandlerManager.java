/*
 * Picks a ColumnHandler for one Java value type by asking each ColumnHandlerFactory registered for
 * the database's JDBC URI prefix, in lookup order, and keeping the first non-null answer.
 */
package com.im.commons.db.columnhandling;

import com.beldetia.api.ijc.db.DbHandle;
import com.beldetia.api.ijc.db.DbLookup;
import com.google.common.base.Preconditions;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBDatabaseInfo.ColumnSQLType;

import org.openide.util.Lookup;

/**
 * Responsible for finding appropriate {@link ColumnHandler} using the registered
 * {@link ColumnHandlerFactory}s for the specific database.
 *
 */
public final class ColumnHandlerManager<T> {

    private final Class<T> type;
    private final DBDatabaseInfo dbInfo;

    public ColumnHandlerManager(final Class<T> type, final DBDatabaseInfo dbInfo) {
        this.type = type;
        this.dbInfo = dbInfo;
    }

    @SuppressWarnings("unchecked")
    public <T> ColumnHandler<T> createColumnHandler(final String columnName, final int jdbcType, final ColumnSQLType sqlType) {
        // The context carries the database's LOB handler and SQL writer; the method's own T
        // receives the class's type through an unchecked cast.
        ColumnHandlerFactory.Context<T> context = new ColumnHandlerFactory.Context<T>((Class<T>) this.type, columnName, jdbcType, sqlType, dbInfo.getLobHandler(), dbInfo.getSQLWriter());
        ColumnHandler<T> columnHandler = null;
        // The URI has the form jdbc:<type>:, so a type string x gives jdbc:x:.
        final Lookup dbl = DbLookup.getLookup(DbHandle.forUri(new StringBuilder("jdbc:").append(dbInfo.getDBType().getType()).append(":").toString()));
        for (ColumnHandlerFactory chf : dbl.lookupAll(ColumnHandlerFactory.class)) {
            columnHandler = chf.getColumnHandler(context);
            if (columnHandler != null) {
                // apply copies name, types, LOB handler and writer onto the handler, so factories
                // need only construct it.
                context.apply(columnHandler);
                break;
            }
        }
        // Throws NullPointerException with this message when no factory matched.
        Preconditions.checkNotNull(columnHandler, new StringBuilder("None of the registered factories found columnHandler for ").append(this.type).toString());
        return columnHandler;
    }

}

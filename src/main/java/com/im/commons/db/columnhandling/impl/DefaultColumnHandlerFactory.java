package com.im.commons.db.columnhandling.impl;

import com.im.commons.db.columnhandling.ColumnHandler;
import com.im.commons.db.columnhandling.ColumnHandlerFactory;

import java.util.Date;

import org.openide.util.lookup.ServiceProvider;

/**
 * Default {@link ColumnHandlerFactory} implementation returning:
 * {@code byte[]} -> {@link DefaultByteArrayColumnHandler}
 * {@link Boolean} -> {@link DefaultBooleanColumnHandler}
 * {@link String} -> {@link DefaultStringColumnHandler}
 * {@link Date} -> {@link DefaultDateColumnHandler}
 * {@link Float} -> {@link DefaultFloatColumnHandler}
 * {@link Double} -> {@link DefaultDoubleColumnHandler}
 * {@link Integer} -> {@link DefaultIntegerColumnHandler}
 * {@link Long} -> {@link DefaultLongColumnHandler}
 *
 */
@ServiceProvider(service=ColumnHandlerFactory.class)
public final class DefaultColumnHandlerFactory implements ColumnHandlerFactory {

    @Override
    public <T> ColumnHandler<T> getColumnHandler(Context<T> context) {
        final Class<T> type = context.getType();
        ColumnHandler ret = null;
        if (type == byte[].class) {
            ret = new DefaultByteArrayColumnHandler();
        } else if (type == String.class) {
            ret = new DefaultStringColumnHandler();
        } else if (type == Date.class) {
            ret = new DefaultDateColumnHandler();
        } else if (type == Boolean.class) {
            ret = new DefaultBooleanColumnHandler();
        } else if (type == Float.class) {
            ret = new DefaultFloatColumnHandler();
        } else if (type == Double.class) {
            ret = new DefaultDoubleColumnHandler();
        } else if (type == Integer.class) {
            ret = new DefaultIntegerColumnHandler();
        } else if (type == Long.class) {
            ret = new DefaultLongColumnHandler();
        }

        return ret;
    }
}

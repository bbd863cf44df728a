package com.im.commons.db.columnhandling;

import com.im.commons.db.SQLWriter;
import com.im.commons.db.ddl.DBDatabaseInfo.ColumnSQLType;

import org.springframework.jdbc.support.lob.LobHandler;

/**
 * Create {@link ColumnHandler}s based on registered implementations in lookup.
 *
 */
public interface ColumnHandlerFactory {

    /**
     * Get {@link ColumnHandler} corresponding to a provided {@link Context}. Returns 
     * null if {@link ColumnHandler} can't be created.
     *
     * @param <T>       Type of the column value
     * @param context   {@link Context} to decided on {@link ColumnHandler} creation
     * @return          {@link ColumnHandler} or null if can't be created
     */
    public <T> ColumnHandler<T> getColumnHandler(Context<T> context);

    /**
     *
     * Information about a database column used determine the {@link ColumnHandler}.
     *
     * @param <T>   Type of returned object
     */
    public final static class Context<T> {

        private final String columnName;
        private final int jdbcType;
        private final ColumnSQLType sqlType;
        private final Class<T> type;
        private final LobHandler lobHandler;
        private final SQLWriter sqlWriter;

        public Context(Class<T> type, String columnName, int jdbcType, ColumnSQLType sqlType, LobHandler lobHandler, SQLWriter sqlWriter) {
            this.type = type;
            this.columnName = columnName;
            this.jdbcType = jdbcType;
            this.sqlType = sqlType;
            this.lobHandler = lobHandler;
            this.sqlWriter = sqlWriter;
        }

        public String getColumnName() {
            return columnName;
        }

        public int getJdbcType() {
            return jdbcType;
        }

        public ColumnSQLType getSqlType() {
            return sqlType;
        }

        public LobHandler getLobHandler() {
            return lobHandler;
        }

        public SQLWriter getSqlWriter() {
            return sqlWriter;
        }

        public Class<T> getType() {
            return type;
        }

        public void apply(ColumnHandler<T> ch) {
            ch.setColumnName(columnName);
            ch.setJdbcType(jdbcType);
            ch.setSqlType(sqlType);
            ch.setLobHandler(lobHandler);
            ch.setSqlWriter(sqlWriter);
        }
    }
}

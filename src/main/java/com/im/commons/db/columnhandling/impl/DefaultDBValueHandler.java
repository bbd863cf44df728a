/*
 * Bridges one Java value and its database columns for Spring JDBC. The constructor validates
 * parallel per-column arrays. bindVariable splits the value and binds each part through a
 * per-column handler, and the row mapper reads each column through the same handlers and
 * reassembles the result. The handlers are built lazily on first use from ColumnHandlerManager and
 * then shared by binding and mapping. Although the arrays may describe several columns, assembling
 * and disassembling both reject more than one column, so only single-column configurations work
 * end to end.
 */
package com.im.commons.db.columnhandling.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.im.commons.db.columnhandling.ColumnHandler;
import com.im.commons.db.columnhandling.ColumnHandlerManager;
import com.im.commons.db.columnhandling.DBValueHandler;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBDatabaseInfo.ColumnSQLType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;

/**
 * Default implementation of a {@link DBValueHandler}. Simply reads a single
 * value from a column and returns it as an Object, without attempting to
 * assemble muliple columns into a non-atomic object
 */
public class DefaultDBValueHandler<T> implements DBValueHandler<T> {
    
    private final String[] columnNames;
    
    private final int[] jdbcTypes;
    
    private final ColumnSQLType[] sqlTypes;
    
    private final Class<T> assembledValueClass;
    
    private final Class[] disassembledValueClasses;
    
    private final DBDatabaseInfo dbInfo;
    
    /**
     * Cache of per-column handlers, null until getColumnHandlers first runs; volatile so a list
     * assigned by one thread is seen by others, and it is assigned only after it is completely
     * filled.
     */
    private volatile List<ColumnHandler> columnHandlers = null;
    
    /**
     * Index i of columnNames, jdbcTypes, sqlTypes and disassembledValueClasses describes the same
     * column; the arrays are kept by reference, not copied, and the getters return those same
     * arrays.
     */
    public DefaultDBValueHandler(String[] columnNames, int[] jdbcTypes, ColumnSQLType[] sqlTypes,
            Class<T> assembledValueClass,
            Class[] disassembledValueClasses, DBDatabaseInfo dbInfo) {
        Preconditions.checkNotNull(columnNames, "columnNames");
        Preconditions.checkNotNull(jdbcTypes, "jdbcTypes");
        Preconditions.checkNotNull(sqlTypes, "sqlTypes");
        Preconditions.checkNotNull(assembledValueClass, "assembledValueClass");
        Preconditions.checkNotNull(disassembledValueClasses, "disassembledValueClasses");
        Preconditions.checkNotNull(dbInfo, "dbInfo");
        
        checkArrayElementNotNull(columnNames, "columnNames[] cannot contain nulls");
        checkArrayElementNotNull(disassembledValueClasses, "disassembledValueClasses[] cannot contain nulls");
        
        // At least one column is required, so the array built by mapRow always has an element 0.
        Preconditions.checkArgument(columnNames.length > 0, "Expecting some columnNames");
        
        Preconditions.checkArgument(columnNames.length == jdbcTypes.length, "Expecting columnNames[], jdbcTypes[] have the same size, but got columnNames = %s, jdbcTypes = %s",
                Arrays.asList(columnNames), Arrays.asList(jdbcTypes));
        
        Preconditions.checkArgument(columnNames.length == sqlTypes.length, "Expecting columnNames[], sqlTypes[] have the same size, but got columnNames = %s, sqlTypes = %s",
                Arrays.asList(columnNames), Arrays.asList(sqlTypes));
        
        Preconditions.checkArgument(columnNames.length == disassembledValueClasses.length, "Expecting columnNames[], disassembledValueClasses[] have the same size, but got columnNames = %s, disassembledValueClasses = %s",
                Arrays.asList(columnNames), Arrays.asList(disassembledValueClasses));
        
        this.columnNames = columnNames;
        this.jdbcTypes = jdbcTypes;
        this.sqlTypes = sqlTypes;
        this.assembledValueClass = assembledValueClass;
        this.disassembledValueClasses = disassembledValueClasses;
        this.dbInfo = dbInfo;
    }
    
    @Override
    public String[] getColumnNames() {
        return columnNames;
    }
    
    @Override
    public int[] getColumnJdbcTypes() {
        return jdbcTypes;
    }
    
    @Override
    public ColumnSQLType[] getColumnTypes() {
        return sqlTypes;
    }
    
    @Override
    public RowMapper<T> createRowMapper() {
        return new AssemblingRowMapper();
    }
    
    @Override
    public Class<T> getAssembledValueClass() {
        return assembledValueClass;
    }
    
    @Override
    public Class[] getDisassembledValuesClasses() {
        return disassembledValueClasses;
    }
    
    @Override
    public T assembleValue(Object[] v) {
        // A null array yields a null value rather than failing.
        if ( null == v ) {
            return null;
        }
        
        // mapRow passes one value per column, so with two configured columns every row fails here;
        // an empty array passes this check and then throws ArrayIndexOutOfBoundsException on v[0].
        if ( v.length > 1 ) {
            throw new IllegalArgumentException(
                    "DefaultDBValueHandler only handles single column values");
        }
        
        // unchecked cast: the single column value is returned as is
        return (T)v[0];
    }
    
    @Override
    public Object[] dissasembleValue(T v) {
        // The check is on the configured column count, not on v, so a null v is wrapped as a
        // one-element array holding null and passed on to binding.
        if ( columnNames.length != 1 ) {
            throw new IllegalArgumentException(
                    "DefaultDBValueHandler only handles single column values");
        }
        return new Object[] { v };
    }
    
    @Override
    public void bindVariable(PreparedStatement stmt, T value, int[] indexes) throws SQLException {
        // Example: with one column and indexes {4}, the value becomes {value}, the single handler
        // is fetched, the size check passes and handler 0 binds it at placeholder 4; indexes of
        // length 2 throw before any binding.
        Object[] colVals = dissasembleValue(value);
        List<? extends ColumnHandler> mappers = getColumnHandlers();
        if ( colVals.length != indexes.length || mappers.size() != indexes.length ) {
            throw new IllegalArgumentException("Incorrect number of placeholders: colVals.length="+
                    colVals.length +
                    "mappers.length=" + mappers.size() +
                    "indexes.length="+indexes.length);
        }
        for ( int i=0; i < indexes.length; i++ ) {
            mappers.get(i).bindValue(stmt, indexes[i], colVals[i]);
        }
    }
    
    /**
     * Builds handler i from disassembledValueClasses[i] plus columnNames[i], jdbcTypes[i] and
     * sqlTypes[i], so list order matches column order; concurrent first calls may each build a
     * list, and the last assignment is the one kept.
     */
    private List<? extends ColumnHandler> getColumnHandlers() {
        if ( null == columnHandlers ) {
            List<ColumnHandler> list = Lists.newArrayList();
            for ( int i=0; i < disassembledValueClasses.length; i++ ) {
                list.add(new ColumnHandlerManager(disassembledValueClasses[i], dbInfo).createColumnHandler(columnNames[i], jdbcTypes[i], sqlTypes[i]));
            }
            this.columnHandlers = list;
        }
        return columnHandlers;
    }
    
    private final class AssemblingRowMapper implements RowMapper<T> {
        
        public AssemblingRowMapper() {
        }
        
        /**
         * The row number i is not used; each handler reads its own column from the current row in
         * column order, and assembleValue then combines the values.
         */
        public T mapRow(ResultSet rs, int i) throws SQLException {
            
            List<? extends ColumnHandler> columnHandlers = getColumnHandlers();
            
            Object[] values = new Object[columnHandlers.size()];
            for ( int idx=0; idx < columnHandlers.size(); idx++ ) {
                values[idx] = columnHandlers.get(idx).readValue(rs);
            }
            
            return assembleValue(values);
        }
    }
    
    /**
     * Throws NullPointerException with msg at the first null element; an empty array passes.
     */
    private static void checkArrayElementNotNull(Object[] arr, String msg) {
        for ( Object o: arr ) {
            Preconditions.checkNotNull(o, msg);
        }
    }
}

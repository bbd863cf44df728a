/*
 * Immutable, serializable value naming a column of a table with its JDBC type code. Equality and
 * hash code use all three fields, so the same column name with another type or table is a
 * different key.
 */
package com.im.commons.db.dml;

import com.google.common.base.MoreObjects;

import java.io.Serializable;
import java.util.Objects;

/**
 * A column of a table, with its JDBC type.
 */
public final class TableColumn implements Serializable {

    /**
     * Serializing a column also serializes the TableDefinition it holds.
     */
    private static final long serialVersionUID = 1L;

    private final TableDefinition table;
    private final String column;
    private final int jdbcType;

    public TableColumn(TableDefinition table, String column, int jdbcType) {
        this.table = table;
        this.column = column;
        this.jdbcType = jdbcType;
    }

    public TableDefinition getTable() {
        return table;
    }

    public String getColumn() {
        return column;
    }

    public int getJdbcType() {
        return jdbcType;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal columns always give the same hash.
        return Objects.hash(table, column, jdbcType);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TableColumn)) {
            return false;
        }
        final TableColumn other = (TableColumn) obj;
        return jdbcType == other.jdbcType && Objects.equals(table, other.table) && Objects.equals(column, other.column);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("table", table)
                .add("column", column)
                .add("jdbcType", jdbcType)
                .toString();
    }
}

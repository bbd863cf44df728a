/*
 * Keeps an ordered list of grouping columns and writes them as a GROUP BY clause, with an optional
 * rollup whose syntax depends on the encoder's database type. Columns come from the
 * package-private constructors or addColumns and stay in insertion order.
 */
package com.im.commons.db.dml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * SQL GROUP BY clause
 *
 */
public final class SQLGroupByClause implements SQLStringRenderer {

    private final List<TableColumn> columns = new ArrayList<TableColumn>();

    /**
     * Read only at render time, so setRollup still takes effect after the columns are added.
     */
    private boolean rollup;

    // non-public constructor
    SQLGroupByClause() {
        this(null, false);
    }

    SQLGroupByClause(List<? extends TableColumn> columns, boolean rollup) {
        if (columns != null) this.columns.addAll(columns);
        this.rollup = rollup;
    }

    public SQLGroupByClause addColumns(TableColumn... columns) {        
        this.columns.addAll(Arrays.asList(columns));
        return this;
    }

    @Override
    public void appendTo(StringBuilder buf, TermEncoder encoder) {
        // With no columns nothing is written, not even the keyword, and the rollup flag is
        // ignored.
        if (columns == null || columns.isEmpty()) return;

        buf.append("\n GROUP BY ");
        // MySQL needs nothing before the list, while Derby and Oracle open a ROLLUP group that is
        // closed below. Example with columns x, y: Oracle gets GROUP BY ROLLUP (x, y) and MySQL
        // gets GROUP BY x, y WITH ROLLUP. Any other type throws after GROUP BY is already in buf.
        if (rollup) {
            switch (encoder.getDBType()) {
                case MYSQL :
                    break;
                case DERBY :
                case ORACLE :
                    buf.append("ROLLUP (");
                    break;
                default :
                    throw new UnsupportedOperationException("GROUP BY ROLLUP clause is not supported for "+encoder.getDBType());
            }
        }

        Iterator<TableColumn> i = columns.iterator();
        while (i.hasNext()) {
            TableColumn column = i.next();
            buf.append(encoder.encodeTableColumnRef(column.getTable().getName(), column.getColumn()));
            if (i.hasNext()) buf.append(", ");
        }

        if (rollup) {
            switch (encoder.getDBType()) {
                case MYSQL :
                    buf.append(" WITH ROLLUP");
                    break;
                case DERBY :
                case ORACLE :
                    buf.append(")");
                    break;
                default :
                    throw new UnsupportedOperationException("GROUP BY ROLLUP clause is not supported for "+encoder.getDBType());
            }
        }
    }

    public List<? extends TableColumn> getColumns() {
        return columns;
    }

    public void setRollup(boolean rollup) {
        this.rollup = rollup;
    }

    public boolean isRollup() {
        return rollup;
    }

}

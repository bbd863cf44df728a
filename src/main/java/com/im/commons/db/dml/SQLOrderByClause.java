/*
 * Keeps sort columns in insertion order and writes them as an ORDER BY list, with ASC or DESC
 * after each column. A clause with no columns writes nothing.
 */
package com.im.commons.db.dml;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * SQL ORDER BY clause
 *
 */
public final class SQLOrderByClause implements SQLStringRenderer {

    private final List<SortColumn> sortCols = new ArrayList<>();

    // non-public constructor
    SQLOrderByClause() {
        this(null);
    }

    /**
     * Copies the given elements into the clause's own list. A null list means the clause starts
     * empty.
     */
    SQLOrderByClause(List<? extends SortColumn> columns) {
        if (columns != null) sortCols.addAll(columns);
    }

    /**
     * Appends after any existing columns. A null array throws NullPointerException.
     */
    public SQLOrderByClause addColumns(SortColumn... columns) {
        Preconditions.checkNotNull(columns, "columns");
        sortCols.addAll(Arrays.asList(columns));
        return this;
    }

    @Override
    public void appendTo(StringBuilder buf, TermEncoder encoder) {
        if ((sortCols == null) || (sortCols.size() <= 0)) return;

        // Example: a ascending then b descending gives ORDER BY a ASC, b DESC, with column
        // references in the encoder's format.
        buf.append("\n ORDER BY ");
        Iterator<SortColumn> i = sortCols.iterator();
        while (i.hasNext()) { 
            SortColumn col = i.next();
            buf.append(encoder.encodeTableColumnRef(col.getTableColumn().getTable().getName(), col.getTableColumn().getColumn()));
            if (col.isAscending()) 
                buf.append(" ASC"); 
            else 
                buf.append(" DESC");
            if (i.hasNext()) { buf.append(", "); }
        }
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<? extends SortColumn> getSortColumns() {
        return sortCols;
    }

}

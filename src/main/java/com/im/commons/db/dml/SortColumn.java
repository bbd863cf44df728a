package com.im.commons.db.dml;

/**
 * A column of an ORDER BY clause and its direction.
 */
public final class SortColumn {

    private final TableColumn tableColumn;
    private final boolean ascending;

    public SortColumn(TableColumn tableColumn, boolean ascending) {
        this.tableColumn = tableColumn;
        this.ascending = ascending;
    }

    public TableColumn getTableColumn() {
        return tableColumn;
    }

    public boolean isAscending() {
        return ascending;
    }
}

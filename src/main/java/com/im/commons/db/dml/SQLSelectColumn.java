package com.im.commons.db.dml;

import java.sql.Types;
import java.util.Set;

/**
 * A select element that selects a column.
 *
 */
public final class SQLSelectColumn implements SQLSelectElement {

    private final TableColumn tableColumn;

    private final SQLJoin join;

    /**
     *  
     * @param tableColumn selected column
     * @param join any tables that needs to be joined to select the column, e.g. 
     *             an AddressComponent table to get the value column from a Property marked as an address 
     */
    public SQLSelectColumn(TableColumn tableColumn, SQLJoin join) {
        this.tableColumn = tableColumn;
        this.join = join;
    }

    public TableColumn getTableColumn() {
        return tableColumn;
    }

    public TableDefinition getTable() {
        return tableColumn.getTable();
    }

    @Override
    public String getColumn() {
        return tableColumn.getColumn();
    }

    @Override
    public void addJoins(Set<SQLJoin> joins) {
        if (join != null && !joins.contains(join)) {
            joins.add(join);
        }
    }

    @Override
    public void appendTo(StringBuilder buf, TermEncoder encoder) {
        String tableColumnRef = encoder.encodeTableColumnRef(tableColumn.getTable().getName(), tableColumn.getColumn());

        // Encode special select elements for LOBs
        if (tableColumn.getJdbcType() == Types.CLOB && !encoder.isLobPrefetched()) {
            // Long values are selected as the LOB itself, short ones as a VARCHAR2 in a second, suffixed column
        	buf.append("CASE WHEN LENGTH(").append(tableColumnRef).append(") >= 4000 THEN ").append(tableColumnRef).append(" ELSE NULL END AS ").append(tableColumn.getColumn());
            buf.append(", CASE WHEN LENGTH(").append(tableColumnRef).append(") < 4000 THEN CAST(SUBSTR(").append(tableColumnRef).append(", 1, 4000) AS VARCHAR2(4000)) ELSE NULL END AS ").append(tableColumn.getColumn()).append("_").append(Integer.toHexString(buf.hashCode()));
        }

        else {
            // Default: append table column reference
            buf.append(tableColumnRef);
        }
    }

    @Override
    public void addFromTables(Set<TableDefinition> set) {
        if (!set.contains(getTable()) && (join == null || join.getPaths().isEmpty())) {
            set.add(getTable());
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SQLSelectColumn) {
            SQLSelectColumn c = (SQLSelectColumn) obj;
            return tableColumn.equals(c.tableColumn);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return tableColumn.hashCode();
    }

}

package com.im.commons.db.dml;

import java.util.Set;

/**
 * An element that can be selected in a SELECT statement.
 *
 */
public interface SQLSelectElement extends SQLStringRenderer {

    public void addFromTables(Set<TableDefinition> tables);

    public void addJoins(Set<SQLJoin> joins);

    /**
     * The column name under which the selected object will be accessible.
     */
    public String getColumn();

}

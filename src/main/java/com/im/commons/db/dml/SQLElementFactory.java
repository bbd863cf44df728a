/*
 * Builds the parts of SQL queries (select statements, select columns, table columns, WHERE terms,
 * IN and NOT IN lists, AND/OR groups, ORDER BY clauses) and assembles a few complete SELECT shapes
 * from them. It holds one TermEncoder and hands it to every SELECT statement it creates. The
 * sqlSelect* helpers first create a statement and add select elements, then add WHERE terms joined
 * with AND. Those that go through sqlSelectFrom also require every select element to come from one
 * table.
 */
package com.im.commons.db.dml;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.im.commons.db.ddl.DBDatabaseInfo;

import java.io.Serializable;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * A Factory to create elements of a SQL statement.
 */
public final class SQLElementFactory implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Used only in createSelectStatement, so it reaches every statement the factory builds. The
     * static clause creators do not need it.
     */
    private final TermEncoder encoder;

    /**
     * Builds a new TermEncoder from dbInfo. The other constructor takes a ready encoder as it is.
     */
    public SQLElementFactory(DBDatabaseInfo dbInfo) {
        this.encoder = new TermEncoder(dbInfo);
    }

    public SQLElementFactory(TermEncoder encoder) {
        this.encoder = encoder;
    }

    /**
     * Arrays.asList only wraps the array, but SQLOrderByClause copies the elements into its own
     * list, so later changes to sortCols do not reach the clause.
     */
    public SQLOrderByClause createOrderByClause(SortColumn[] sortCols) {
        return new SQLOrderByClause(Arrays.asList(sortCols));
    }

    /**
     * These are static because composite AND/OR groups need no encoder, so callers can build them
     * without a factory instance.
     */
    public static SQLWhereClauseCompositeElement createAndClause() {
        return new SQLWhereClauseCompositeElement(SQLWhereClauseCompositeElement.Type.AND);
    }

    public static SQLWhereClauseCompositeElement createOrClause() {
        return new SQLWhereClauseCompositeElement(SQLWhereClauseCompositeElement.Type.OR);
    }

    public static SQLWhereClauseCompositeElement createAndClause(SQLJoin join) {
        return new SQLWhereClauseCompositeElement(SQLWhereClauseCompositeElement.Type.AND, join);
    }

    public static SQLWhereClauseCompositeElement createOrClause(SQLJoin join) {
        return new SQLWhereClauseCompositeElement(SQLWhereClauseCompositeElement.Type.OR, join);
    }

    public SQLSelectStatement createSelectStatement() {
        return new SQLSelectStatement(this.encoder);
    }

    public SQLSelectFunction createSelectFunction(TableDefinition table, String functionSql, String alias) {
        return new SQLSelectFunction(table, functionSql, alias);
    }

    /**
     * The TableColumn is created through createTableColumn and paired with join. Pass
     * SQLJoin.NO_JOIN when the column needs no extra tables.
     */
    public SQLSelectColumn createSelectColumn(TableDefinition table, String column, int jdbcType, SQLJoin join) {
        return new SQLSelectColumn(createTableColumn(table, column, jdbcType), join);
    }

    public TableColumn createTableColumn(TableDefinition table, String column, int jdbcType) {
        return new TableColumn(table, column, jdbcType);
    }

    public SQLWhereClauseElement createWhereClauseTermElement(TableColumn tableColumn, SQLWhereClauseTermElement.SQL_OPERATORS operator, List<?> values) {
        return new SQLWhereClauseTermElement(tableColumn, operator, values);
    }

    public SQLWhereClauseElement createWhereClauseTermElement(TableColumn tableColumn, SQLWhereClauseTermElement.SQL_OPERATORS operator, int placeholders) {
        return new SQLWhereClauseTermElement(tableColumn, operator, placeholders);
    }

    public SQLWhereClauseElement createWhereClauseTermElement(TableColumn tableColumn, SQLWhereClauseTermElement.SQL_OPERATORS operator) {
        return new SQLWhereClauseTermElement(tableColumn, operator);
    }

    public SQLWhereClauseElement createWhereClauseTermElement(TableColumn tableColumn1, TableColumn tableColumn2, SQLWhereClauseTermElement.SQL_OPERATORS operator) {
        return new SQLWhereClauseTermElement(tableColumn1, tableColumn2, operator);
    }

    /**
     * The Collection and Object[] overloads differ only in how the values are passed. Both produce
     * an IN list, and the NotIn variants below produce a NOT IN list.
     */
    public SQLWhereClauseElement createWhereClauseInListElement(TableColumn tableColumn, Collection values) {
        return new SQLWhereClauseInListElement(SQLWhereClauseInListElement.ListType.IN, tableColumn, values);
    }

    public SQLWhereClauseElement createWhereClauseInListElement(TableColumn tableColumn, Object[] values) {
        return new SQLWhereClauseInListElement(SQLWhereClauseInListElement.ListType.IN, tableColumn, values);
    }

    public SQLWhereClauseElement createWhereClauseNotInListElement(TableColumn tableColumn, Collection values) {
        return new SQLWhereClauseInListElement(SQLWhereClauseInListElement.ListType.NOT_IN, tableColumn, values);
    }

    public SQLWhereClauseElement createWhereClauseNotInListElement(TableColumn tableColumn, Object[] values) {
        return new SQLWhereClauseInListElement(SQLWhereClauseInListElement.ListType.NOT_IN, tableColumn, values);
    }

    /**
     * Adds every select element without the same-table test that sqlSelectPS applies. It then ANDs
     * one IN list over inClauseColumn with idValues. An empty idValues fails at once with
     * IllegalArgumentException.
     */
    public SQLSelectStatement sqlSelectInList(List<SQLSelectElement> selectElements, TableColumn inClauseColumn, Collection<?> idValues) {
        Preconditions.checkNotNull(selectElements, "selectElements");
        Preconditions.checkNotNull(inClauseColumn, "inClauseColumn");
        Preconditions.checkNotNull(idValues, "idValues");
        Preconditions.checkArgument(!idValues.isEmpty());

        SQLSelectStatement stmt = createSelectStatement();
        for (SQLSelectElement el : selectElements) {
            stmt.addSelectElement(el);
        }

        SQLWhereClauseInListElement inList = new SQLWhereClauseInListElement(SQLWhereClauseInListElement.ListType.IN, inClauseColumn, idValues);
        stmt.addWhereClauseElement(inList, SQLWhereClauseCompositeElement.Type.AND);
        return stmt;
    }

    /**
     * All select elements must come from one table, which sqlSelectFrom enforces. The WHERE term
     * uses the overload that takes only a column and EQUALS, with no values given.
     */
    public SQLSelectStatement sqlSelectPS(List<SQLSelectElement> selectElements, TableColumn whereTermColumn) {
        Preconditions.checkNotNull(selectElements, "selectElements");
        Preconditions.checkArgument(!selectElements.isEmpty());
        Preconditions.checkNotNull(whereTermColumn, "whereTermColumn");

        SQLSelectStatement stmt = sqlSelectFrom(selectElements);
        stmt.addWhereClauseElement(new SQLWhereClauseTermElement(whereTermColumn, SQLWhereClauseTermElement.SQL_OPERATORS.EQUALS), SQLWhereClauseCompositeElement.Type.AND);
        return stmt;
    }

    public SQLSelectStatement sqlSelectPSmore(List<SQLSelectElement> selectElements, List<TableColumn> whereTermColumns) {
        Preconditions.checkNotNull(selectElements, "selectElements");
        Preconditions.checkArgument(!selectElements.isEmpty());
        Preconditions.checkNotNull(whereTermColumns, "whereTermColumns");
        Preconditions.checkArgument(!whereTermColumns.isEmpty());

        // Seeds the set with the first element's table so the loop below can check each WHERE
        // column against it. This set is separate from the one sqlSelectFrom uses.
        Set<TableDefinition> tables = Sets.newHashSet();
        selectElements.get(0).addFromTables(tables); //기준 Table로 넣음

        SQLSelectStatement stmt = sqlSelectFrom(selectElements);
        // Each WHERE column must share the one table already in the set. Example: with selects on
        // T and WHERE columns [T.a, U.b], T.a passes and its term is added. Then U.b grows the set
        // to 2 and an IllegalArgumentException is thrown.
        for (TableColumn column : whereTermColumns) {
            tables.add(column.getTable());
            Preconditions.checkArgument(tables.size() == 1, "Multiple TableDefinitions among selectElements and whereTermColumns, got: %s", tables);
            stmt.addWhereClauseElement(new SQLWhereClauseTermElement(column, SQLWhereClauseTermElement.SQL_OPERATORS.EQUALS), SQLWhereClauseCompositeElement.Type.AND);
        }
        return stmt;
    }

    /**
     * Adds the elements in order. After each one, the collected FROM tables must number exactly
     * one. An element on a second table, or one that adds no table, throws
     * IllegalArgumentException.
     */
    private SQLSelectStatement sqlSelectFrom(List<SQLSelectElement> selectElements) {
        Preconditions.checkNotNull(selectElements, "selectElements");

        Set<TableDefinition> tables = Sets.newHashSet();
        SQLSelectStatement stmt = createSelectStatement();
        for (SQLSelectElement el : selectElements) {
            el.addFromTables(tables);
            Preconditions.checkArgument(tables.size() == 1, "All selectElements have to belong to the same TableDefinition, but got: %s", tables);
            stmt.addSelectElement(el);
        }
        return stmt;
    }

    /**
     * Each name becomes a TableColumn typed Types.OTHER, selected with NO_JOIN and sorted
     * ascending in the same order. Example: columnNames {"a","b"} gives a DISTINCT select of a, b
     * ordered by a ASC, b ASC. An empty array leaves no select elements and an ORDER BY that
     * renders nothing.
     */
    public SQLSelectStatement sqlSelectDistinct(TableDefinition table, String[] columnNames) {
        Preconditions.checkNotNull(table, "table");
        Preconditions.checkNotNull(columnNames, "columnNames");

        SQLSelectStatement stmt = createSelectStatement();
        stmt.setDistinct(true);

        // Gather columns
        List<TableColumn> columns = new ArrayList<>();
        List<SortColumn> sortColumns = new ArrayList<>();
        for (String c : columnNames) {
            TableColumn column = createTableColumn(table, c, Types.OTHER);
            columns.add(column);
            sortColumns.add(new SortColumn(column, true));
        }

        // Add select elements
        for (TableColumn column : columns) {
            stmt.addSelectElement(new SQLSelectColumn(column, SQLJoin.NO_JOIN));
        }

        // Add order by clause
        stmt.getOrderByClause().addColumns(sortColumns.toArray(new SortColumn[sortColumns.size()]));
        return stmt;
    }

    public SQLWhereClauseElement createWhereClauseFreeformElement(TableDefinition table, String freeformWhereFragment) {
        return new SQLWhereClauseFreeformElement(table, freeformWhereFragment);
    }

}

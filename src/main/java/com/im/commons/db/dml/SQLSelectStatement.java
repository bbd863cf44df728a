package com.im.commons.db.dml;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class SQLSelectStatement {

	private boolean distinct = false;
	private SQLWhereClauseElement whereClause = SQLWhereClauseLeafElement.NONE;
	private final List<SQLSelectElement> selectColumns = new ArrayList<>();
	private SQLOrderByClause orderByClause = null;
	private SQLGroupByClause groupByClause = null;	
	private final TermEncoder encoder;

	
	SQLSelectStatement(final TermEncoder encoder) {
		this.encoder = encoder;
	}
	
	
	/**
	 * Indicates if order by columns must be in select columns.<br/>
	 *  This is driven by the underlying database, which must be known in order to generate 
	 *  the correct SQL.
	 * 
	 * @return
	 */
	public boolean isOrderByColsMustBeInSelectCols() {
		return encoder.isOrderByColsMustBeInSelectCols();
	}


	/**
	 * Indicates if a DISTINCT clause is to be added to this SELECT.
	 * 
	 * @return
	 */
	public boolean isDistinct() {
		return distinct;
	}

	
	/**
	 * @param b
	 */
	public void setDistinct(final boolean b) {
		this.distinct = b;
	}
	
	
	/**
	 * Grab the column elements specified for selection.
	 * 
	 * @return
	 */
	public List<? extends SQLSelectElement> getSelectElements() {
		return selectColumns;
	}
	
	
	/**
	 * Grab the order by clause - constructs it on demand.
	 * 
	 * @return
	 */
	public SQLOrderByClause getOrderByClause() {
		if (this.orderByClause == null) {
			this.orderByClause = new SQLOrderByClause();
		}
		return this.orderByClause;
	}

	
	/**
	 * Grab the group by clause - constructs it on demand.
	 * 
	 * @return
	 */
	public SQLGroupByClause getGroupByClause() {
		if (this.groupByClause == null) {
			this.groupByClause = new SQLGroupByClause();
		}
		return this.groupByClause;
	}
	
	
	/**
	 * Adds the specified column element to be selected by the statement.
	 * 
	 * @param c
	 */
	public SQLSelectStatement addSelectElement(final SQLSelectElement c) {
		selectColumns.add(c);
		return this;
	}
	
	
	/**
	 * Returns the where clause, which might be NONE if none has been 
	 * set.
	 * 
	 * @return
	 */
	public SQLWhereClauseElement getWhereClause() {
		return whereClause;
	}
	
	
	/**
	 * Sets/adds the (possibly) composite where clause to the select. If an existing clause
	 * of the same composite type is currently specified then <code>where</code> is 
	 * simply added as a new element and the existing where clause refreshed with the result.<br/>
	 * 
	 * If a different type then the existing clause becomes the first element of 
	 * a new composite clause and is refreshed.
	 * 
	 * @param where
	 * @param type
	 */
	public SQLSelectStatement addWhereClauseElement(final SQLWhereClauseElement where, final SQLWhereClauseCompositeElement.Type type) {

		// Let the where clause figure it out - it will know if it
		// has an existing clause of the same nature or not.
		final SQLWhereClauseElement nue = whereClause.addElement(where, type);
		whereClause = nue;
		return this;
	}	


	void setWhereClause(final SQLWhereClauseElement where) {

		Preconditions.checkNotNull(where, "where");
		whereClause =  where;
	}	
	
	
	/**
	 * Generates the SQL.
	 * 
	 * @return
	 */
	public String generateSql() {
		
		final StringBuilder buf = new StringBuilder();
		buf.append("SELECT ");
		
		if (distinct) {
			buf.append("DISTINCT ");
		}

		
		// Required for the from clauses
		final Set<TableDefinition> fromTables = Sets.newLinkedHashSet();	
		final Set<SQLJoin> joins = Sets.newLinkedHashSet();

		// The select columns
		if (selectColumns.isEmpty()) {
			buf.append("*");
		} else {
			
			// -----------------------------
			// Get the select columns
			// -----------------------------
			List<SQLSelectElement> selectColumnsNeeded;
			if (encoder.isOrderByColsMustBeInSelectCols()) {
				selectColumnsNeeded = this.combineSelectAndOrderByColumns();
			} else {
				selectColumnsNeeded = this.selectColumns;
			}

			// -----------------------------
			// Construct the SQL fragment
			// -----------------------------
		
			final Iterator<SQLSelectElement> it = selectColumnsNeeded.iterator();
			while (it.hasNext()) {

				final SQLSelectElement el = it.next();
				el.appendTo(buf, encoder);

				el.addFromTables(fromTables);
				el.addJoins(joins);
				
				if (it.hasNext()) {
					buf.append(", ");
				}
			}
		}
		
		buf.append("\n FROM ");
		assert(fromTables.size() > 0) : "Must specify at least one table";
		
		final Iterator<TableDefinition> it = fromTables.iterator();
		while (it.hasNext()) {
			
			final TableDefinition table = it.next();
			table.appendTo(buf, encoder);
			if (it.hasNext()) {
				buf.append(", ");
			}
		}
		
		// There might be more joins - often added by the predicates in the where clause 
		whereClause.addJoins(joins);
		
		for (final SQLJoin join : joins) {
			join.appendTo(buf, encoder);
		}
		
		final StringBuilder whereBuf = new StringBuilder();
		whereClause.appendTo(whereBuf, encoder);
		if (whereBuf.length() > 0) {
			buf.append("\n WHERE ");
			buf.append(whereBuf);
		}
		
		if (groupByClause != null) {
			groupByClause.appendTo(buf, encoder);
		}
		
		if (orderByClause != null) {
			orderByClause.appendTo(buf, encoder);
		}
		
		final String sql = buf.toString();
		return sql;
	}
	
	
	/**
	 * The order-by columns must be in the select for some databases.  This method combines
	 * the select and order-by columns into one list for encoding.
	 * 
	 * @return List of columns, never empty.
	 */
	private List<SQLSelectElement> combineSelectAndOrderByColumns() {
		
		// Simplest cases
		if (orderByClause == null) {
			return selectColumns;
		}
		
		// There are order by cols.  
		final List<SQLSelectElement> allSelectColumns = new ArrayList<>();
		allSelectColumns.addAll(selectColumns);

		for (final SortColumn sortColumn : orderByClause.getSortColumns()) {
			
			final TableColumn tableColumn = sortColumn.getTableColumn();
			if (!usesTableColumn(allSelectColumns, tableColumn)) {
				
				// We need this column
				final SQLSelectColumn c = new SQLSelectColumn(tableColumn, null);
				allSelectColumns.add(c);
			}
		}
		
		return allSelectColumns;
	}
	
	
	private boolean usesTableColumn(final List<SQLSelectElement> selectEls, final TableColumn tableColumn) {

		for (final SQLSelectElement el : selectEls) {
			if (el instanceof SQLSelectColumn) {
				if (((SQLSelectColumn) el).getTableColumn().equals(tableColumn)) {
					return true;
				}
			}
		}
		
		return false;
	}	
}

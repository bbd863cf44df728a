package com.im.commons.db.dml;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Represents a where clause term comparing a column against a list.
 * 
 * Takes a collection or array of values for the column being compared and appends the 
 * correct SQL for this and the given list.
 * 
 */
final class SQLWhereClauseInListElement extends SQLWhereClauseLeafElement {
	
	private static final String IN_LIST = "IN";
	private static final String NOT_IN_LIST = "NOT IN";
	
	public static enum ListType { IN, NOT_IN };
	
	private final ListType inClauseType;
	private final String typeAsString;
	private final TableColumn tableColumn;
	private final Object values;
	
	
	SQLWhereClauseInListElement(final ListType inClauseType, final TableColumn tableColumn, final Collection values) {
		
		switch (inClauseType) {
		case IN:
			typeAsString = SQLWhereClauseInListElement.IN_LIST;
			break;
			
		case NOT_IN:
			typeAsString = SQLWhereClauseInListElement.NOT_IN_LIST;
			break;
			
		default:
			throw new IllegalArgumentException("Only support IN and NOT IN");
		}
		
		this.inClauseType = inClauseType;
		this.tableColumn = tableColumn;
		this.values = values;
	}
	
	
	SQLWhereClauseInListElement(final ListType inClauseType, final TableColumn tableColumn, final Object[] values) {

		switch (inClauseType) {
		case IN:
			typeAsString = SQLWhereClauseInListElement.IN_LIST;
			break;

		case NOT_IN:
			typeAsString = SQLWhereClauseInListElement.NOT_IN_LIST;
			break;

		default:
			throw new IllegalArgumentException("Only support IN and NOT IN");
		}

		this.inClauseType = inClauseType;
		this.tableColumn = tableColumn;
		this.values = values;
	}
	
	
	@SuppressWarnings("rawtypes")
	private List getValuesAsList() {
		
		if (values instanceof List) {
			return (List) values;
		}

		if (values instanceof Collection) {
			final Collection coll = (Collection) values;
			final List l = new ArrayList();
			l.addAll(coll);
			return l;
		}
		
		if (values instanceof Object[]) {
			final Object[] arrVals = (Object[])values;
			// A single string value may hold a comma separated list of values
			if (arrVals.length == 1 && arrVals[0] instanceof String) {
				final String strVal = (String)arrVals[0];
				if (strVal.contains(",")) {
					final String[] s = strVal.split(",");
					return Arrays.asList(s);
				}
			}
			return Arrays.asList(arrVals); 
		}
		
		throw new RuntimeException("Illegal type of value: must be List, Array or DFQueryTerm. Found: " + values.getClass().getName());
	}

	
	@Override
	public void addJoins(final Set<SQLJoin> joins) {
	}

	
	@Override
	@SuppressWarnings("rawtypes")
	public void appendTo(final StringBuilder buf, final TermEncoder encoder) {
		
		final List vals = getValuesAsList();
		final int max = encoder.getMaxElementsInList();
		final int size = vals.size();
		if (vals.isEmpty()) {
			
			// Always false or true
			switch (inClauseType) {
			case IN:
				buf.append("1 = 0");
				break;
				
			case NOT_IN:
				buf.append("0 = 0");
				break;
				
			default:
				throw new IllegalStateException();
			}
			
		} else if (size == 1) {
			
			// Try and keep SQL cleaner for single values
			doAppendSingleElement(buf, vals, encoder);
		} else if (size <= max) {
		
			// Can fit in a single IN list
			doAppendSingleChunk(buf, vals, encoder);
		} else {
			
			// We have more than the maximum allowable number of elements in a list
			
			final SQLWhereClauseCompositeElement clause;
			if (inClauseType == ListType.IN) {
				clause = SQLWhereClauseCompositeElement.createOrClause();
			} else {
				clause = SQLWhereClauseCompositeElement.createAndClause();
			}

			int pos = 0;
			while (size > pos) {
				
				int end = pos + max;
				if (end > size) {
					end = size;
				}
				
				List chunk = vals.subList(pos, end);
				clause.addElement(new SQLWhereClauseInListElement(inClauseType, tableColumn, chunk));
				
				pos = end;
			}
			
			clause.appendTo(buf, encoder);
		}	
	}
	
	
	/**
	 * Renders a chunk of values in an IN list.
	 * 
	 * @param buf
	 * @param chunk
	 * @param encoder
	 */
	@SuppressWarnings("rawtypes")
	private void doAppendSingleChunk(final StringBuilder buf, final List chunk, final TermEncoder encoder) {
		
		buf.append(encoder.encodeTableColumnRef(tableColumn.getTable().getName(), tableColumn.getColumn()));
		buf.append(" ");
		buf.append(typeAsString);	
		buf.append(" (");
		buf.append("\n");
		
		final int jdbcType = tableColumn.getJdbcType();
		
		
		final Iterator it = chunk.iterator();
		while (it.hasNext()) {
			
			final Object o = it.next();
			buf.append(encoder.encodeLiteral(o, jdbcType));
			
			if (it.hasNext()) {
				buf.append(",");
			}
		}
		
		buf.append("\n");
		buf.append(")");	
	}
	
	
	/**
	 * Renders a chunk of values that contain a single value using [column] = [value], or [column] <> [value] for NOT IN
	 * 
	 * @param buf
	 * @param chunk
	 * @param encoder
	 */
	@SuppressWarnings("rawtypes")
	private void doAppendSingleElement(final StringBuilder buf, final List chunk, final TermEncoder encoder) {
		
		Preconditions.checkState(chunk.size() == 1, "Should be called with chunk of size 1.");
		
		buf.append(encoder.encodeTableColumnRef(tableColumn.getTable().getName(), tableColumn.getColumn()));
		buf.append(inClauseType == ListType.IN ? " = " : " <> ");
		buf.append(encoder.encodeLiteral(chunk.get(0), tableColumn.getJdbcType()));
		buf.append("\n");
	}
	
}

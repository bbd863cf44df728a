package com.im.commons.db.dml;

import java.util.Set;

/**
 * An element in a where clause consisting of a simple string fragment.
 * E.g. "columnName = 'Paper' ".
 * 
 * This might be necessary if the provided element types are too restrictive.
 * 
 */
final class SQLWhereClauseFreeformElement extends SQLWhereClauseLeafElement {

	private final TableDefinition table;
	private final String freeformWhereFragment;
	

	SQLWhereClauseFreeformElement(final TableDefinition table, final String freeformWhereFragment) {
		
		this.table = table;
		this.freeformWhereFragment = freeformWhereFragment;
	}

	
	@Override
	public void addJoins(final Set<SQLJoin> joins) {
	}

	
	@Override
	public void appendTo(final StringBuilder buf, final TermEncoder encoder) {
		
		buf.append('(');
		buf.append(freeformWhereFragment);
		buf.append(')');
	}

}

package com.im.commons.db.dml;

import java.util.Set;

/**
 * An element of a where clause that is atomic - e.g. 
 * one that does not incorporate additional elements.
 * 
 */
public abstract class SQLWhereClauseLeafElement implements SQLWhereClauseElement {

	public static final SQLWhereClauseElement NONE = new None();  // dummy object

	protected SQLWhereClauseLeafElement() {
	}


	@Override
	public SQLWhereClauseElement addElement(final SQLWhereClauseElement el, final SQLWhereClauseCompositeElement.Type type) {
		
		final SQLWhereClauseCompositeElement nue = new SQLWhereClauseCompositeElement(type);
		nue.addElement(this);  // this is the first portion here
		nue.addElement(el);
		return nue;
	}
	
	
	private static final class None implements SQLWhereClauseElement {

		@Override
		public SQLWhereClauseElement addElement(final SQLWhereClauseElement el, final SQLWhereClauseCompositeElement.Type type) {
			return el;
		}

		@Override
		public void addJoins(final Set<SQLJoin> joins) {
		}
		
		@Override
		public void appendTo(final StringBuilder buf, final TermEncoder encoder) {
		}
		
	}
}

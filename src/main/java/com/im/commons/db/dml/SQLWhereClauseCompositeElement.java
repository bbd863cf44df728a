package com.im.commons.db.dml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * <p>A where clause element composed of one or more additional elements.
 *  
 *  <p>Can define which type of element this is as per {@link Type}.
 * 
 */
public final class SQLWhereClauseCompositeElement implements SQLWhereClauseElement {

	private static final String TYPE_AND = " AND ";
	private static final String TYPE_OR = " OR ";
	
	public static enum Type {AND, OR};
	
	
	private List<SQLWhereClauseElement> elements = new ArrayList<>();
	private Type type;
	private SQLJoin join;

	
	SQLWhereClauseCompositeElement(final Type type, final SQLJoin join) {
		this.type = type;
		this.join = join;
	}
	
	
	SQLWhereClauseCompositeElement(final Type type) {
		this(type, null);
	}
	
	
	public static SQLWhereClauseCompositeElement createAndClause() {
		return new SQLWhereClauseCompositeElement(Type.AND);
	}
	
	
	public static SQLWhereClauseCompositeElement createOrClause() {
		return new SQLWhereClauseCompositeElement(Type.OR);
	}
	
	
	/**
	 * Adds the term to this element if the type matches, otherwise wraps this
	 * element and the term in a new composite element of the given type.
	 * 
	 * @param term
	 * @param type
	 * @return
	 */
	@Override
	public SQLWhereClauseElement addElement(final SQLWhereClauseElement term, final Type type) {
		
		if (type == this.type) {
			
			// Just add to this
			addElement(term);
			return this;
		} else {

			final SQLWhereClauseCompositeElement nue = new SQLWhereClauseCompositeElement(type);
			nue.addElement(this);
			nue.addElement(term);
			return nue;
		}
	}
	
	
	public SQLWhereClauseElement addElement(final SQLWhereClauseElement el) {
		
		elements.add(el);		
		return this;
	}


	@Override
	public void addJoins(final Set<SQLJoin> joins) {

		if (this.join != null) {

			// This composite element knows that it must have 
			// a certain join - check this is there and add if not.
			boolean found = false;
			for (final SQLJoin j : joins) {
				if (join.equals(j)) {
					found = true;
					break;
				}
			}
			
			if (!found) {
				joins.add(join);  // Note test above does NOT use pointer similarity!
			}
		}
		
		for (final SQLWhereClauseElement el : this.elements) {
			el.addJoins(joins);			
		}

	}	
	
	
	/**
	 * The clause is parenthesized only if it has multiple terms;
	 * nothing is appended when there are no terms.
	 */
	@Override
	public void appendTo(final StringBuilder buf, final TermEncoder encoder) {

		if (elements != null) {
			
			final int count = elements.size();
			if (count > 0) {

				final Iterator<SQLWhereClauseElement> it = elements.iterator();
				if (count > 1) {  // Parenthesize only if multiple terms
					buf.append('(');
				}
				int i = 0;
				while (it.hasNext()) {

					if (i > 0) {  // AND / OR
						
						switch (type) {

						case AND:
							buf.append(TYPE_AND);
							break;

						case OR:
							buf.append(TYPE_OR);
							break;

						default:
							throw new IllegalStateException();
						}
					}

					final SQLWhereClauseElement el = it.next();
					el.appendTo(buf, encoder);

					i++;
				}
				
				if (count > 1) {  // Parenthesize only if multiple terms
					buf.append(')');
				}
			}
		}		
	}
	
	
	@Override
	public String toString() {
		return type.toString();
	}
}

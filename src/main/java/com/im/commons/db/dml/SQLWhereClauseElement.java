package com.im.commons.db.dml;

import java.util.Set;

/**
 * An element of a where clause (can be composite or leaf elements).
 * 
 * <p>The {@link #appendTo(StringBuilder, TermEncoder)} method should produce something like either of the following:
 * <pre>
 * (tableName.columnName = 'Apple')
 * (tableName.columnName IN ('Apple', 'Pear', 'Orange'))
 * </pre>
 * 
 *  No 'AND', 'OR' (other than within the IN list) etc.
 *
 */
public interface SQLWhereClauseElement extends SQLStringRenderer {


	/**
	 * Adds the supplied element to this element, which may be a leaf or composite 
	 * element as per the requirement of the implementation.
	 * 
	 * @param el		The element to be added.
	 * @param type		The type of operation required for composition.
	 * @return			An object that reflects the addition - may be a SQLWhereClauseCompositeElement.
	 */
	SQLWhereClauseElement addElement(SQLWhereClauseElement el, SQLWhereClauseCompositeElement.Type type);


	/**
	 * If this element has one or more joins then add them to the current
	 * joins - checking for duplicates of course.
	 * 
	 * @param joins		The current set of joins.  Updated with any new joins if needed.
	 */
	void addJoins(Set<SQLJoin> joins);
}

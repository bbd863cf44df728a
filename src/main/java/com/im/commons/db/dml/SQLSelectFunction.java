/*
 * Holds a raw function expression, an optional alias and the table it reads from, and renders them
 * as one select-list item. appendTo writes the function text as given, without using the encoder,
 * and adds an alias clause only when the alias is non-empty. addFromTables puts the table into the
 * FROM set, while addJoins adds nothing. getColumn reports the alias, so the result column is
 * named by it.
 */
package com.im.commons.db.dml;

import com.google.common.base.Strings;

import java.util.Set;

/**
 * Represents a function invocation in a query.<br/>
 * Can retrieve a simple function invocation or with an alias to assist with returned column names.
 * E.g.
 * <pre>
 * select max(val1) as max_val1 ...
 * </pre>
 */
public final class SQLSelectFunction implements SQLSelectElement {

	private final TableDefinition table;
	private final String function;
	private final String alias;
	
	
	SQLSelectFunction(final TableDefinition table, final String function, final String alias) {
		this.table = table;
		this.function = function;
		this.alias = alias;
	}


	@Override
	public void addJoins(final Set<SQLJoin> joins) {
	}


	/**
	 * @return the function
	 */
	public String getFunction() {
		return function;
	}


	/**
	 * @return the alias
	 */
	public String getAlias() {
		return alias;
	}
	
	
	@Override
	public String getColumn() {
		// May return null or empty; no name is derived from the function text.
		return alias;
	}


	@Override
	public void appendTo(final StringBuilder buf, final TermEncoder encoder) {
		
		buf.append(function);
		
		// With alias max_val1 this gives "max(val1) as max_val1"; a null or empty alias leaves
		// just "max(val1)".
		if (!Strings.isNullOrEmpty(alias)) {
			buf.append(" as ");
			buf.append(alias);
		}
	}


	@Override
	public void addFromTables(final Set<TableDefinition> set) {
		set.add(table);
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(final Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final SQLSelectFunction other = (SQLSelectFunction) obj;
		// Same reference or both null counts as equal; otherwise equals decides.
		if ((this.table != other.table) && (this.table == null || !this.table.equals(other.table))) {
			return false;
		}
		if ((this.function == null) ? (other.function != null) : !this.function.equals(other.function)) {
			return false;
		}
		if ((this.alias == null) ? (other.alias != null) : !this.alias.equals(other.alias)) {
			return false;
		}
		return true;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		int hash = 7;
		hash = 89 * hash + (this.table != null ? this.table.hashCode() : 0);
		hash = 89 * hash + (this.function != null ? this.function.hashCode() : 0);
		hash = 89 * hash + (this.alias != null ? this.alias.hashCode() : 0);
		return hash;
	}
	
}

package com.im.commons.db.dml;

import com.im.commons.db.util.SchemaQualifiedName;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * Represents an update statement.
 * 
 */
public final class SQLUpdateStatement {

	private static final String BIND_CHARACTER = "?";
	
	private final TermEncoder termEncoder;
	private String table;
	private SQLWhereClauseElement whereEl = SQLWhereClauseLeafElement.NONE;
	private final List<ValueDef> values = new ArrayList<>();
	private boolean updateAllRows = false;

	// Used to select the ID column when creating a post-processor
	private String idColumnName;
	
	
	public SQLUpdateStatement(final TermEncoder termEncoder) {
		this.termEncoder = termEncoder;
	}
	
	
	/**
	 * @return the idColumnName
	 */
	public String getIdColumnName() {
		return idColumnName;
	}


	/**
	 * @param idColumnName the idColumnName to set
	 */
	public void setIdColumnName(final String idColumnName) {
		this.idColumnName = idColumnName;
	}


	public void setTable(final SchemaQualifiedName sqn) {
		
		this.table = sqn.toString();
	}
	
	
	/**
	 * Specifies that all data in the table is to be updated.  This
	 * is to help prevent accidental updates wiping all the data.
	 */
	public void setUpdateAllRows() {
		
		this.updateAllRows = true;
		this.whereEl = SQLWhereClauseLeafElement.NONE;		
	}
	
	
	public void addValue(final String colName, final int jdbcType, final Object value) {
	
		this.values.add(new ValueDef(colName, jdbcType, value));
	}
	
	
	/**
	 * Returns the where clause, which might be NONE if none has been 
	 * set.
	 * 
	 * @return
	 */
	public SQLWhereClauseElement getWhereClause() {
		return whereEl;
	}

	
	/**
	 * Adds a where clause.  If a prior clause exists then it will be 
	 * combines as per the composite type specification.
	 * 
	 * @param where
	 * @param type
	 * @return
	 */
	public SQLUpdateStatement addWhereClause(final SQLWhereClauseElement where, final SQLWhereClauseCompositeElement.Type type) {

		// Let the where clause figure it out - it will know if it
		// has an existing clause of the same nature or not.
		final SQLWhereClauseElement nue = whereEl.addElement(where, type);
		whereEl = nue;
		return this;
	}
	
	
	protected void setWhereClause(final SQLWhereClauseElement where) {
		whereEl = where;
		if (where == SQLWhereClauseLeafElement.NONE) {

			// Reset flag - we must have a where clause
			updateAllRows = false;
		}
	}
	
	
	/**
	 * Constructs a select for the same criteria as the 
	 * update.  Used to capture memento data for a post-processor.
	 * 
	 * @return
	 */
	public String createSelectSql() {
		
		assertValid();
		
		// Must have an Id column name
		assert(getIdColumnName() != null) : "ID column must be set";
		
		final StringBuilder buf = new StringBuilder();
		buf.append("SELECT ").append(getIdColumnName());
		
		for (final ValueDef vd : this.values) {
			buf.append(", ").append(vd.getColName());
		}
		
		buf.append(" FROM ").append(table);
		
		if (whereEl != null) {
			
			final StringBuilder whereBuf = new StringBuilder();
			whereEl.appendTo(whereBuf, termEncoder);
			if (whereBuf.length() > 0) {
				buf.append("\n WHERE ");
				buf.append(whereBuf);
			}
		}
		
		return buf.toString();		
	}
	
	
	public void bindVariable(final String colName) {
		this.values.add(new ValueDef(colName, Types.OTHER, SQLUpdateStatement.BIND_CHARACTER));
	}
	
	
	private void assertValid() {
		
		assert(table != null) : "Must specify a table to update";
		assert(values != null) : "Values cannot be null";
		assert(whereEl != SQLWhereClauseLeafElement.NONE || updateAllRows) : 
					"Must specify a where clause or specify that all data is to be updated";
		assert(values.size() > 0) : "Must specify some values to update";		
	}
	
	
	public String generateSql() {
		
		assertValid();
		
		final StringBuilder buf = new StringBuilder();
		buf.append("UPDATE ");
		buf.append(table);
		buf.append("\n SET");
		
		final Iterator<ValueDef> it = values.iterator();
		while (it.hasNext()) {
			
			final ValueDef e = it.next();
			
			buf.append(" ");
			buf.append(e.getColName());
			buf.append(" = ");
			
			if (SQLUpdateStatement.BIND_CHARACTER == e.value) {
				buf.append(SQLUpdateStatement.BIND_CHARACTER);
			} else {
				final String s = termEncoder.encodeLiteral(e.value, e.jdbcType);
				buf.append(s);
			}
			
			if (it.hasNext()) {
				buf.append(",");
			}
		}
		
		if (whereEl != null) {
			
			final StringBuilder whereBuf = new StringBuilder();
			whereEl.appendTo(whereBuf, termEncoder);
			if (whereBuf.length() > 0) {
				buf.append("\n WHERE ");
				buf.append(whereBuf);
			}
		}
		
		return buf.toString();
	}
	
	
	private static final class ValueDef {
		
		private final String colName;
		private final int jdbcType;
		private final Object value;
		
		public ValueDef(final String colName, final int jdbcType, final Object value) {
			this.colName = colName;
			this.jdbcType = jdbcType;
			this.value = value;
		}

		/**
		 * @return the colName
		 */
		public String getColName() {
			return colName;
		}

		/**
		 * @return the jdbcType
		 */
		public int getJdbcType() {
			return jdbcType;
		}

		/**
		 * @return the value
		 */
		public Object getValue() {
			return value;
		}
	}
}

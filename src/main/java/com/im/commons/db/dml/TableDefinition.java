/*
 * Names the table a statement reads from and renders it for a FROM clause through a TermEncoder.
 * The table is either a schema-qualified table or an inline view given as SQL text with an alias.
 * The constructors drop the schema part from an inline view's name, and appendTo asserts that it
 * is absent. equals and hashCode both compare name and subquery.
 */
package com.im.commons.db.dml;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.SchemaQualifiedName;

import java.io.Serializable;

public final class TableDefinition implements SQLStringRenderer, Serializable {

   /**
    * Table name.
    */
   private final SchemaQualifiedName name;
   
   /**
    * Inline view SQL, if the table is an inline view.
    */
   private final String subquery;
   
   
   /**
    * Standard view/table definition.
    */
   public TableDefinition(final SchemaQualifiedName name) {
      this(name, /**subquery**/null);
   }
   
   
   public TableDefinition(final SchemaQualifiedName name, final String subquery) {
      
      // an inline view is named by a plain alias:
      // SELECT * FROM (...) MYSCHEMA.MYTABLE
      // is never valid, so the schema part is dropped for subqueries
      this.name = Strings.isNullOrEmpty(subquery) ? name : new SchemaQualifiedName(null, name.getTable());
      this.subquery = subquery;
   }
   
   
   public TableDefinition(final DBTableInfo ti) {
      // A DBTableInfo of type INLINE_VIEW contributes its SQL as the subquery. Any other type
      // becomes a plain table.
      this(new SchemaQualifiedName(ti), ti.getType() == DBTableInfo.Type.INLINE_VIEW? ti.getSQL() : null);
   }
   
   
   
   public SchemaQualifiedName getName() {
      return name;
   }
   
   
   public String getSubquery() {
      return subquery;
   }
  
   
   @Override
   public void appendTo(
         final StringBuilder buf,
         final TermEncoder encoder) {
      
      // A null or empty subquery means a plain table, written through encodeTableRef. Otherwise
      // the SQL is wrapped as (sql) alias, and only the table part of the name is encoded, as an
      // identifier.
      if(Strings.isNullOrEmpty(subquery)) {
         
         buf.append(encoder.encodeTableRef(name));
         
      } else {
         
         assert name.getSchema() == null:
            "Inline view SQN must not have the schema part: '" + name + "'";
         
         buf.append('(');
         buf.append(subquery);
         buf.append(") ");
         buf.append(encoder.encodeIdentifier(name.getTable()));
      }
   }
   
   
   @Override
   public int hashCode() {
      // Combines the same two fields that equals compares, so equal definitions get equal hash
      // codes.
      int hash = 7;
      hash = 59 * hash + (this.name != null ? this.name.hashCode() : 0);
      hash = 59 * hash + (this.subquery != null ? this.subquery.hashCode() : 0);
      return hash;
   }


   @Override
   public boolean equals(Object obj) {
      if (obj == null) {
         return false;
      }
      // Uses getClass rather than instanceof; because the class is final, the two give the same
      // result.
      if (getClass() != obj.getClass()) {
         return false;
      }
      final TableDefinition other = (TableDefinition) obj;
      if (this.name != other.name && (this.name == null || !this.name.equals(other.name))) {
         return false;
      }
      if ((this.subquery == null) ? (other.subquery != null) : !this.subquery.equals(other.subquery)) {
         return false;
      }
      return true;
   }


   @Override
   public String toString() {
      return MoreObjects.toStringHelper(this)
            .add("name", name)
            .add("subquery", subquery)
            .omitNullValues()
            .toString();
   }
}

/*
 * Builds one WHERE clause condition on a table column and renders it as SQL text through a
 * TermEncoder. Each constructor puts the term into one of three modes: column against column
 * (tableColumn2 set), placeholders (a count and no values) or literal values (placeholders == -1
 * with a values array). The constructors check the operand count against the operator's
 * placeholdersCount. appendTo then dispatches on the mode to appendTerms,
 * appendTermWithPlaceholders or appendTermWithValues, and each of these writes the column
 * reference, the SQL operator and the operands. All fields are final.
 */
package com.im.commons.db.dml;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.im.commons.db.dml.SQLWhereClauseTermElement.SQL_OPERATORS.*;
import static java.util.Arrays.asList;

import java.sql.Types;
import java.util.List;
import java.util.Set;

/**
 * A single WHERE clause term: a column compared with values, placeholders or another column.
 */
public final class SQLWhereClauseTermElement extends SQLWhereClauseLeafElement {

   /** The escape clause of the LIKE patterns made by STARTS_WITH, ENDS_WITH and CONTAINS */
   private static final String LIKE_ESCAPE = " ESCAPE '!'";

   /**
    * The column the term is about. It is never null, since every constructor checks it, and it is
    * written first in every mode.
    */
   private final TableColumn tableColumn1;
   
   /**
    * Second column for column-to-column terms, otherwise null.
    */
   private final TableColumn tableColumn2;
   
   /**
    * Selects the SQL text that is written, and supplies the placeholdersCount that the
    * constructors check operand counts against.
    */
   private final SQL_OPERATORS operator;
   
   /**
    * Number of placeholders, or -1 when the term carries values or a second column.
    */
   private final int placeholders;
   
   /**
    * Literal operands, or sub-queries for the single-value comparisons. Null in column and
    * placeholder modes. The array passed in is stored as it is.
    */
   private final Object[] values;
   
   /**
    * Each operator carries the number of operands it takes. The value -1 marks a count the
    * operator does not fix: IN_LIST and NOT_IN_LIST take their count from the caller, and IGNORE
    * writes nothing.
    */
   public enum SQL_OPERATORS {
      
      EQUALS(1),
      
      NOT_EQUALS(1),
      
      GREATER_THAN(1),
      
      LESS_THAN(1),
      
      GREATER_THAN_OR_EQUAL(1),
      
      LESS_THAN_OR_EQUAL(1),
      
      BETWEEN(2),
      
      LIKE(1),
      
      NOT_LIKE(1),
      
      /**
       * Number of placeholders does not have to be constant.
       */
      IN_LIST(-1),
      
      NOT_IN_LIST(-1),
      
      /**
       * Rendered as LIKE with a trailing wildcard.
       */
      STARTS_WITH(1),
      
      NOT_STARTS_WITH(1),
      
      /**
       * Rendered as LIKE with a leading wildcard.
       */
      ENDS_WITH(1),
      
      NOT_ENDS_WITH(1),
      
      /**
       * Rendered as LIKE with leading and trailing wildcards.
       */
      CONTAINS(1),
      
      NOT_CONTAINS(1),
      
      NULL(0),
      
      NOT_NULL(0),
      
      /**
       * TRUE and FALSE compare the column with the value from falseValue(), so TRUE also matches,
       * for example, 2 on a numeric column.
       */
      TRUE(0),
      
      FALSE(0),
      
      IGNORE(-1);
      
      private final int placeholdersCount;
      
      SQL_OPERATORS(int placeholdersCount) {
         this.placeholdersCount = placeholdersCount;
      }
      
      public int getPlaceholdersCount() {
         return placeholdersCount;
      }
   };
   
   
   /**
    * Term comparing two columns.
    */
   SQLWhereClauseTermElement(
         TableColumn tableColumn1,
         TableColumn tableColumn2,
         SQL_OPERATORS operator) {
      
      checkNotNull(tableColumn1, "tableColumn1");
      checkNotNull(tableColumn2, "tableColumn2");
      checkNotNull(operator, "operator");
      
      // Only one-operand operators pass, which excludes BETWEEN, the IN lists, the NULL tests,
      // TRUE, FALSE and IGNORE. The LIKE family also has a count of 1, so it passes here but
      // throws UnsupportedOperationException later, when appendTerms renders it.
      checkArgument(
            operator.getPlaceholdersCount() == 1,
            "Can't use %s for columns: %s, %s",
            operator,
            tableColumn1,
            tableColumn2);
      
      this.tableColumn1 = tableColumn1;
      this.tableColumn2 = tableColumn2;
      this.operator = operator;
      // appendTo tests tableColumn2 first, so these two fields are never read in column mode.
      this.placeholders = -1;
      this.values = null;
   }
   
   
   
   /**
    * Term using the operator's own placeholder count.
    */
   SQLWhereClauseTermElement(
         TableColumn tableColumn,
         SQL_OPERATORS operator) {
      // Passes the operator's fixed count. IN_LIST and NOT_IN_LIST fail here because -1 is not >
      // 0; they need the three-argument form with an explicit count.
      this(tableColumn, operator, operator.getPlaceholdersCount());
   }
   
   
   /**
    * When clause term being constructed using this constructor placeholders must be expected
    * by subsequent term encoder.
    */
   SQLWhereClauseTermElement(
         TableColumn tableColumn,
         SQL_OPERATORS operator,
         int placeholders) {
      checkNotNull(tableColumn, "tableColumn");
      checkNotNull(operator, "operator");
      
      
      // A fixed-count operator must get exactly that many placeholders; for example, BETWEEN
      // requires 2. Operators with count -1 accept any number at this check.
      checkArgument(
            (operator.getPlaceholdersCount() == -1) || (operator.getPlaceholdersCount() == placeholders),
            "Wrong number of placeholders %s for %s, expecting %s", placeholders, operator.name(), operator.getPlaceholdersCount());
      
      // An IN list needs at least one placeholder. With 0, repeat would append nothing and the
      // output would be an empty IN ( ) list.
      checkArgument(
            (operator != IN_LIST && operator != NOT_IN_LIST) || (placeholders > 0),
            "Wrong number of placeholders %s for %s, expecting > 0", placeholders, operator.name());

      this.tableColumn1 = tableColumn;
      this.tableColumn2 = null;
      this.operator = operator;
      // Besides appendTo's mode test, only the IN list branches read this field, to decide how
      // many placeholders to write.
      this.placeholders = placeholders; 
      this.values = null;
   }
   
   
   /**
    * When clause term being constructed using this constructor placeholders must not be expected
    * by subsequent term encoder. Number of values (which may be zero) must match operand placeholders count.
    */
   SQLWhereClauseTermElement(
         TableColumn tableColumn,
         SQL_OPERATORS operator,
         Object[] values) {
      
      checkNotNull(tableColumn, "tableColumn");
      checkNotNull(operator, "operator");
      
      // Accepts any array for count -1 operators, null or empty for zero-count ones, and otherwise
      // exactly the operator's count, such as two values for BETWEEN. A null array for a one- or
      // two-value operator throws NullPointerException while evaluating values.length, not
      // IllegalArgumentException.
      checkArgument(
            (operator.getPlaceholdersCount() == -1) || (operator.getPlaceholdersCount() == 0 && values == null) || (operator.getPlaceholdersCount() == values.length),
            "Wrong number of values %s for %s, expecting %s", values == null? 0 : values.length, operator.name(), operator.getPlaceholdersCount());
      
      // Together with the count check, this guarantees that values is non-null for the loop below.
      checkArgument(
            (operator != IN_LIST && operator != NOT_IN_LIST) || (values != null && values.length > 0),
            "Wrong number of values %s for %s, expecting > 0", values == null? 0 : values.length, operator.name());
      
      if(operator.getPlaceholdersCount() == 0) {
         checkArgument(
               (values == null || values.length == 0),
               "Expecting no values, but got: %s", values == null ? null : asList(values));
      }
      
      // The IN lists and the LIKE-wrapper operators format their values with encodeLiteral or
      // likeEscaped rather than appendValue, so a SQLSelectStatement would not be written as a
      // sub-query. Such values are rejected here instead.
      if(operator == IN_LIST || operator == NOT_IN_LIST || operator == STARTS_WITH || operator == NOT_STARTS_WITH ||
         operator == ENDS_WITH || operator == NOT_ENDS_WITH || operator == CONTAINS || operator == NOT_CONTAINS) {
         for(int i = 0; i < values.length; i++) {
            checkArgument(
                  !(values[i] instanceof SQLSelectStatement),
                  "Operator %s does not support sub-queries.",
                  operator.name());
         }
      }

      this.tableColumn1 = tableColumn;
      this.tableColumn2 = null;
      this.operator = operator;
      // The value -1 sends appendTo to the values branch.
      this.placeholders = -1;
      this.values = values;
   }
   
   
   SQLWhereClauseTermElement(
         TableColumn tableColumn,
         SQL_OPERATORS operator,
         List<?> values) {
      // toArray gives a new Object[]. A null list throws NullPointerException before any check
      // runs.
      this(tableColumn, operator, values.toArray());
   }
   
   
   
   @Override
   public void addJoins(final Set<SQLJoin> joins) {
      // a single term needs no joins
   }
   

   /**
    * Selects the rendering by mode: a second column comes first, then placeholders == -1 means
    * literal values, and anything else means placeholders. The asserts repeat constructor rules
    * and take effect only when assertions are enabled.
    */
   @Override
   public void appendTo(
         final StringBuilder buf,
         final TermEncoder encoder) {
      
      if(tableColumn2 != null) {
         
         // tableColumn2 != null
         
         assert operator.getPlaceholdersCount() == 1:
            "Can't use " + operator + " for columns: " + tableColumn1 + ", " + tableColumn2;
            
         appendTerms(buf, encoder);
         
      } else {
         
         // tableColumn2 == null
         
         if(placeholders == -1) {
            
            // append operator and actual values
            
            assert values != null: "Expecting values[]";
            assert encoder != null: "Expecting sqlWriter";
            
            appendTermWithValues(buf, encoder);
            
         } else {
            
            // append operator and placeholders
            
            appendTermWithPlaceholders(buf, encoder);
         }
      }
   }
   
   
   /**
    * Every branch writes the column reference qualified by its table name. The pattern operators
    * build their LIKE pattern here. For example, under STARTS_WITH the input 50%_off becomes the
    * pattern text 50!%!_off%, which goes to encodeLiteral and is followed by ESCAPE '!', so the
    * input matches literally as a prefix.
    */
   private void appendTermWithValues(final StringBuilder buf, final TermEncoder encoder) {
      
      // note, we need fully-qualified column name here for case if column name
      // appears in more than one table
      final String tablePlusCol = encoder.encodeTableColumnRef(
            tableColumn1.getTable().getName(),
            tableColumn1.getColumn());
      
      
      // Single-value comparisons go through appendValue, which also accepts a sub-query as the
      // operand.
      if(operator == EQUALS) {
         buf.append(tablePlusCol);
         buf.append(" = ");
         appendValue(buf, values[0], encoder);
         
      } else if(operator == NOT_EQUALS) {
         buf.append(tablePlusCol);
         buf.append(" != ");
         appendValue(buf, values[0], encoder);
         
      } else if(operator == GREATER_THAN) {
         buf.append(tablePlusCol);
         buf.append(" > ");
         appendValue(buf, values[0], encoder);
         
      } else if(operator == GREATER_THAN_OR_EQUAL) {
         buf.append(tablePlusCol);
         buf.append(" >= ");
         appendValue(buf, values[0], encoder);
         
      } else if(operator == LESS_THAN) {
         buf.append(tablePlusCol);
         buf.append(" < ");
         appendValue(buf, values[0], encoder);
         
      } else if(operator == LESS_THAN_OR_EQUAL) {
         buf.append(tablePlusCol);
         buf.append(" <= ");
         appendValue(buf, values[0], encoder);
         
      } else if(operator == BETWEEN) {
         // Both values[0] and values[1] exist because the constructor requires exactly two values
         // for BETWEEN.
         buf.append(tablePlusCol);
         buf.append(" BETWEEN ");
         appendValue(buf, values[0], encoder);
         buf.append(" AND ");
         appendValue(buf, values[1], encoder);
         
      } else if(operator == LIKE) {
         buf.append(tablePlusCol);
         buf.append(" LIKE ");
         appendValue(buf, values[0], encoder);
         
      } else if (operator == NOT_LIKE) {
         buf.append(tablePlusCol);
         buf.append(" NOT LIKE ");
         appendValue(buf, values[0], encoder);
         
      } else if(operator == STARTS_WITH) {
         buf.append(tablePlusCol);
         buf.append(" LIKE ");
         buf.append(encoder.encodeLiteral(likeEscaped(values[0]) + "%", tableColumn1.getJdbcType())).append(LIKE_ESCAPE);
         
      } else if(operator == NOT_STARTS_WITH) {
         buf.append(tablePlusCol);
         buf.append(" NOT LIKE ");
         buf.append(encoder.encodeLiteral(likeEscaped(values[0]) + "%", tableColumn1.getJdbcType())).append(LIKE_ESCAPE);
         
      } else if(operator == ENDS_WITH) {
         buf.append(tablePlusCol);
         buf.append(" LIKE ");
         buf.append(encoder.encodeLiteral("%" + likeEscaped(values[0]), tableColumn1.getJdbcType())).append(LIKE_ESCAPE);
         
      } else if(operator == NOT_ENDS_WITH) {
         buf.append(tablePlusCol);
         buf.append(" NOT LIKE ");
         buf.append(encoder.encodeLiteral("%" + likeEscaped(values[0]), tableColumn1.getJdbcType())).append(LIKE_ESCAPE);
         
      } else if(operator == CONTAINS) {
         buf.append(tablePlusCol);
         buf.append(" LIKE ");
         buf.append(encoder.encodeLiteral("%" + likeEscaped(values[0]) + "%", tableColumn1.getJdbcType())).append(LIKE_ESCAPE);
         
      } else if(operator == NOT_CONTAINS) {
         buf.append(tablePlusCol);
         buf.append(" NOT LIKE ");
         buf.append(encoder.encodeLiteral("%" + likeEscaped(values[0]) + "%", tableColumn1.getJdbcType())).append(LIKE_ESCAPE);
         
      } else if (operator == NULL) {
         buf.append(tablePlusCol);
         buf.append(" IS NULL ");
         
      } else if (operator == NOT_NULL) {
         buf.append(tablePlusCol);
         buf.append(" IS NOT NULL ");
         
      } else if (operator == IN_LIST) {
         // Values are joined by commas with no space, so three values give col IN ( a,b,c), where
         // a, b and c are the encoder's literals. The constructor guarantees at least one value.
         buf.append(tablePlusCol);
         buf.append(" IN ( ");
         for (int i = 0; i < values.length; i++) {
            buf.append(encoder.encodeLiteral(values[i], tableColumn1.getJdbcType()));
            if(i + 1 < values.length) {
               buf.append(",");
            }
         }
         buf.append(")");
         
      } else if (operator == NOT_IN_LIST) {
         buf.append(tablePlusCol);
         buf.append(" NOT IN ( ");
         for (int i = 0; i < values.length; i++) {
            buf.append(encoder.encodeLiteral(values[i], tableColumn1.getJdbcType()));
            if(i + 1 < values.length) {
               buf.append(",");
            }
         }
         buf.append(")");
         
      } else if (operator == FALSE) {
         // On a numeric column FALSE gives col = 0 and TRUE gives col != 0. On BOOLEAN or BIT
         // columns the comparison value is FALSE instead. Under SQL comparison rules, a NULL
         // column value satisfies neither.
         buf.append(tablePlusCol);
         buf.append(" = ").append(falseValue());
        
      } else if (operator == TRUE) {
         buf.append(tablePlusCol);
         buf.append(" != ").append(falseValue()).append(' ');
         
      } else if (operator == IGNORE) {
         // IGNORE renders nothing
         
      } else {
         // Reached only by an enum constant that has no branch above. Adding an operator to
         // SQL_OPERATORS therefore needs a branch in each of the three render methods.
         throw new RuntimeException("Invalid operator: " + operator);
      }
   }
   
   
   /**
    * @return the value with the LIKE wildcards and the escape character escaped by {@link #LIKE_ESCAPE}
    */
   private static String likeEscaped(Object value) {
      // $0 is the whole match, so each !, % or _ gets a ! in front of it; for example, a_b!c
      // becomes a!_b!!c. Escaping ! itself stops a literal ! from escaping the next character. A
      // null value throws NullPointerException from toString.
      return value.toString().replaceAll("[!%_]", "!$0");
   }
   
   
   /**
    * @return the false value of the column: FALSE for a boolean column, 0 for a number
    */
   private String falseValue() {
      int jdbcType = tableColumn1.getJdbcType();
      // Any type other than BOOLEAN and BIT, including character types, gets 0.
      return jdbcType == Types.BOOLEAN || jdbcType == Types.BIT ? "FALSE" : "0";
   }
   
   
   /**
    * Appends a literal, or a parenthesized sub-query.
    */
   private void appendValue(final StringBuilder buf, final Object value, TermEncoder encoder) {
      // A sub-query is written through its own generateSql, without encoding, inside parentheses,
      // as in col = (SELECT ...).
      if(value instanceof SQLSelectStatement) {
         buf.append('(');
         buf.append(((SQLSelectStatement) value).generateSql());
         buf.append(')');
      } else {
         buf.append(encoder.encodeLiteral(value, tableColumn1.getJdbcType()));
      }
   }
   
   
   /**
    * Writes one placeholder for each comparison or LIKE operand, two for BETWEEN, the stored count
    * for the IN lists, and none for NULL, NOT_NULL, TRUE and FALSE.
    */
   private void appendTermWithPlaceholders(final StringBuilder buf, final TermEncoder encoder) {
      
      final String tablePlusCol = encoder.encodeTableColumnRef(
            tableColumn1.getTable().getName(),
            tableColumn1.getColumn());
      
      
      if(operator == EQUALS) {
         buf.append(tablePlusCol);
         buf.append(" = ");
         buf.append(encoder.encodePlaceholder(tableColumn1.getJdbcType()));
      } else if(operator == NOT_EQUALS) {
         buf.append(tablePlusCol);
         buf.append(" != ");
         buf.append(encoder.encodePlaceholder(tableColumn1.getJdbcType()));
      } else if(operator == GREATER_THAN) {
         buf.append(tablePlusCol);
         buf.append(" > ");
         buf.append(encoder.encodePlaceholder(tableColumn1.getJdbcType()));
      } else if(operator == GREATER_THAN_OR_EQUAL) {
         buf.append(tablePlusCol);
         buf.append(" >= ");
         buf.append(encoder.encodePlaceholder(tableColumn1.getJdbcType()));
      } else if(operator == LESS_THAN) {
         buf.append(tablePlusCol);
         buf.append(" < ");
         buf.append(encoder.encodePlaceholder(tableColumn1.getJdbcType()));
      } else if(operator == LESS_THAN_OR_EQUAL) {
         buf.append(tablePlusCol);
         buf.append(" <= ");
         buf.append(encoder.encodePlaceholder(tableColumn1.getJdbcType()));
      } else if(operator == BETWEEN) {
         buf.append(tablePlusCol);
         buf.append(" BETWEEN ");
         buf.append(encoder.encodePlaceholder(tableColumn1.getJdbcType()));
         buf.append(" AND ");
         buf.append(encoder.encodePlaceholder(tableColumn1.getJdbcType()));
      } else if(operator == LIKE) {
         buf.append(tablePlusCol);
         buf.append(" LIKE ");
         buf.append(encoder.encodePlaceholder(tableColumn1.getJdbcType()));
      } else if (operator == NOT_LIKE) {
         buf.append(tablePlusCol);
         buf.append(" NOT LIKE ");
         buf.append(encoder.encodePlaceholder(tableColumn1.getJdbcType()));
      } else if(operator == STARTS_WITH) {
         // The pattern operators add wildcards and escapes to the value text in
         // appendTermWithValues, and a placeholder has no value text to change, so these operators
         // throw in this mode.
         throw new UnsupportedOperationException("STARTS_WITH does not support placeholders, please use LIKE.");
      } else if(operator == NOT_STARTS_WITH) {
         throw new UnsupportedOperationException("NOT_STARTS_WITH does not support placeholders, please use LIKE.");
      } else if(operator == ENDS_WITH) {
         throw new UnsupportedOperationException("ENDS_WITH does not support placeholders, please use LIKE.");
      } else if(operator == NOT_ENDS_WITH) {
         throw new UnsupportedOperationException("NOT_ENDS_WITH does not support placeholders, please use LIKE.");
      } else if(operator == CONTAINS) {
         throw new UnsupportedOperationException("CONTAINS does not support placeholders, please use LIKE.");
      } else if(operator == NOT_CONTAINS) {
         throw new UnsupportedOperationException("NOT_CONTAINS does not support placeholders, please use LIKE.");
      } else if (operator == NULL) {
         buf.append(tablePlusCol);
         buf.append(" IS NULL ");
      } else if (operator == NOT_NULL) {
         buf.append(tablePlusCol);
         buf.append(" IS NOT NULL ");
      } else if (operator == IN_LIST) {
         buf.append(tablePlusCol);
         buf.append(" IN ( ");
         // The placeholder text p is produced once and repeated, so a count of 3 gives col IN (
         // p,p,p).
         repeat(encoder.encodePlaceholder(tableColumn1.getJdbcType()), ",", placeholders, buf);
         buf.append(")");
      } else if (operator == NOT_IN_LIST) {
         buf.append(tablePlusCol);
         buf.append(" NOT IN ( ");
         repeat(encoder.encodePlaceholder(tableColumn1.getJdbcType()), ",", placeholders, buf);
         buf.append(")");
      } else if (operator == FALSE) {
         buf.append(tablePlusCol);
         buf.append(" = ").append(falseValue());
      } else if (operator == TRUE) {
         buf.append(tablePlusCol);
         buf.append(" != ").append(falseValue()).append(' ');
      } else if (operator == IGNORE) {
         // IGNORE renders nothing
      } else {
         throw new RuntimeException("Invalid operator: " + operator);
      }
   }
   
   
   /**
    * Writes column, operator, column, with both references qualified by table, for the six
    * comparison operators. Both references are built before the branch because the exception
    * messages use them.
    */
   private void appendTerms(final StringBuilder buf, final TermEncoder encoder) {
      
      final String col1fqn = encoder.encodeTableColumnRef(
            tableColumn1.getTable().getName(),
            tableColumn1.getColumn());
      
      final String col2fqn = encoder.encodeTableColumnRef(
            tableColumn2.getTable().getName(),
            tableColumn2.getColumn());
      
      if(operator == EQUALS) {
         buf.append(col1fqn);
         buf.append(" = ");
         buf.append(col2fqn);
         
      } else if(operator == NOT_EQUALS) {
         buf.append(col1fqn);
         buf.append(" != ");
         buf.append(col2fqn);
         
      } else if(operator == GREATER_THAN) {
         buf.append(col1fqn);
         buf.append(" > ");
         buf.append(col2fqn);
         
      } else if(operator == GREATER_THAN_OR_EQUAL) {
         buf.append(col1fqn);
         buf.append(" >= ");
         buf.append(col2fqn);
         
      } else if(operator == LESS_THAN) {
         buf.append(col1fqn);
         buf.append(" < ");
         buf.append(col2fqn);
         
      } else if(operator == LESS_THAN_OR_EQUAL) {
         buf.append(col1fqn);
         buf.append(" <= ");
         buf.append(col2fqn);
         
      } else if(operator == BETWEEN) {
         throw new UnsupportedOperationException("BETWEEN is not a binary operator.");
         
      } else if(operator == LIKE) {
         throw new UnsupportedOperationException("Won't use LIKE for two columns: " + col1fqn + ", " + col2fqn);
         
      } else if (operator == NOT_LIKE) {
         throw new UnsupportedOperationException("Won't use NOT_LIKE for two columns: " + col1fqn + ", " + col2fqn);
         
      } else if(operator == STARTS_WITH) {
         throw new UnsupportedOperationException("Won't use STARTS_WITH for two columns: " + col1fqn + ", " + col2fqn);
         
      } else if(operator == ENDS_WITH) {
         throw new UnsupportedOperationException("Won't use ENDS_WITH for two columns: " + col1fqn + ", " + col2fqn);
         
      } else if(operator == CONTAINS) {
         throw new UnsupportedOperationException("Won't use CONTAINS for two columns: " + col1fqn + ", " + col2fqn);
         
      } else if(operator == NOT_STARTS_WITH) {
         throw new UnsupportedOperationException("Won't use NOT_STARTS_WITH for two columns: " + col1fqn + ", " + col2fqn);
         
      } else if(operator == NOT_ENDS_WITH) {
         throw new UnsupportedOperationException("Won't use NOT_ENDS_WITH for two columns: " + col1fqn + ", " + col2fqn);
         
      } else if(operator == NOT_CONTAINS) {
         throw new UnsupportedOperationException("Won't use NOT_CONTAINS for two columns: " + col1fqn + ", " + col2fqn);
         
      } else if(operator == NULL) {
         throw new UnsupportedOperationException("NULL is not a binary operator.");
         
      } else if(operator == NOT_NULL) {
         throw new UnsupportedOperationException("NOT_NULL is not a binary operator.");
         
      } else if(operator == IN_LIST) {
         throw new UnsupportedOperationException("IN_LIST is not a binary operator.");
         
      } else if(operator == NOT_IN_LIST) {
         throw new UnsupportedOperationException("NOT_IN_LIST is not a binary operator.");
         
      } else if(operator == FALSE) {
         throw new UnsupportedOperationException("FALSE is not a binary operator.");
         
      } else if(operator == TRUE) {
         throw new UnsupportedOperationException("TRUE is not a binary operator.");
         
      } else if(operator == IGNORE) {
         // IGNORE renders nothing
         
      }  else {
         throw new RuntimeException("Invalid operator: " + operator);
      }
   }
   
   
   /**
    * Appends {@code s} {@code count} times, separated by {@code sep}.
    */
   private static void repeat(final String s, final String sep, final int count, final StringBuilder buf) {
      // A count of 0 appends nothing. A count of 3 appends s sep s sep s, with the separator only
      // between items.
      for(int i = 0; i < count; i++) {
         buf.append(s);
         if(i + 1 < count) {
            buf.append(sep);
         }
      }
   }
}

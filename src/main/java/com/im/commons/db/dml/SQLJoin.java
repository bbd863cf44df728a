/*
 * Describes the tables that must be joined to reach a column, as a list of paths, and renders them
 * as JOIN ... ON fragments. Each Path links a first table to a second, either directly by pairing
 * columns by index or through a join table. The Path constructor checks that each side's columns
 * share one table and that paired lists have matching sizes. appendTo then walks the paths in
 * order. Joins and paths compare by value, so equal joins collapse when collected in a Set.
 */
package com.im.commons.db.dml;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.im.commons.db.util.SchemaQualifiedName;

import java.io.Serializable;
import java.util.List;

/**
 * SQL JOIN(s), e.g.
 * <pre>
 *   INNER JOIN department_relationship ON 
 *       department_relationship.subject_departmentid = person.department_id
 *   INNER JOIN department ON 
 *       department.department_id = department_relationship.subject_departmentid
 * </pre>
 * 
 *
 */
public final class SQLJoin implements SQLStringRenderer, Serializable {

    /**
     * Has zero paths, so appendTo writes nothing. SQLSelectColumn.addFromTables treats a join with
     * no paths as no join and adds its own table.
     */
    public static final SQLJoin NO_JOIN = new SQLJoin();

    /**
     * A second table whose unqualified name ends with this suffix is joined with LEFT OUTER JOIN
     * instead of INNER JOIN, but only on paths without a join table.
     */
    private static final String JCX_SUFFIX = "_JCX";

    /**
     * One link from table1 to table2. In the direct form, the columns are equal by position. In
     * the join-table form, table1Columns pair with joinTableColumns1 and table2Columns pair with
     * joinTableColumns2.
     */
    public static final class Path implements Serializable {

        private final List<? extends TableColumn> table1Columns, table2Columns, joinTableColumns1, joinTableColumns2;

        // Path without a join table
        public Path(List<? extends TableColumn> table1Columns, List<? extends TableColumn> table2Columns) {
            this(table1Columns, table2Columns, null, null);
        }

        public Path(
                List<? extends TableColumn> table1Columns, 
                List<? extends TableColumn> table2Columns, 
                List<? extends TableColumn> joinTableColumns1,
                List<? extends TableColumn> joinTableColumns2) 
        {
            Preconditions.checkNotNull(table1Columns, "table1Columns");
            Preconditions.checkNotNull(table2Columns, "table2Columns");
            Preconditions.checkArgument(!table1Columns.isEmpty());
            Preconditions.checkArgument(!table2Columns.isEmpty());

            // All columns on one side must belong to one table. A single column needs no check.
            if (table1Columns.size() > 1) {
                TableDefinition table = table1Columns.get(0).getTable();            
                for (TableColumn c : table1Columns) {
                    Preconditions.checkArgument(table.equals(c.getTable()), "Expecting table %s for column %s, but got table: %s", table, c.getColumn(), c.getTable());
                }
            }
            if (table2Columns.size() > 1) {
                TableDefinition table = table2Columns.get(0).getTable();            
                for (TableColumn c : table2Columns) {
                    Preconditions.checkArgument(table.equals(c.getTable()), "Expecting table %s for column %s, but got table: %s", table, c.getColumn(), c.getTable());
                }
            }
            // The lists are copied so later changes to the caller's lists cannot alter the path.
            // The copies also make equality compare element by element.
            this.table1Columns = Lists.newArrayList(table1Columns);
            this.table2Columns = Lists.newArrayList(table2Columns);

            // Join-table form: both join lists must be given, each sized like its partner, and
            // every column in both must sit in the same join table. Because table1Columns is not
            // empty, joinTableColumns1 has at least one element here.
            if (joinTableColumns1 != null) {
                Preconditions.checkNotNull(joinTableColumns2, "joinTableColumns2");
                Preconditions.checkArgument(joinTableColumns1.size() == table1Columns.size());
                Preconditions.checkArgument(joinTableColumns2.size() == table2Columns.size());

                TableDefinition table = joinTableColumns1.get(0).getTable();            
                for (TableColumn c : joinTableColumns1) {
                    Preconditions.checkArgument(table.equals(c.getTable()), "Expecting table %s for column %s, but got table: %s", table, c.getColumn(), c.getTable());
                }
                for (TableColumn c : joinTableColumns2) {
                    Preconditions.checkArgument(table.equals(c.getTable()), "Expecting table %s for column %s, but got table: %s", table, c.getColumn(), c.getTable());
                }
                this.joinTableColumns1 = Lists.newArrayList(joinTableColumns1);
                this.joinTableColumns2 = Lists.newArrayList(joinTableColumns2);
            } else {
                Preconditions.checkArgument(joinTableColumns2 == null);
                Preconditions.checkArgument(table1Columns.size() == table2Columns.size());

                this.joinTableColumns1 = null;
                this.joinTableColumns2 = null;
            }
        }

        public List<? extends TableColumn> getTable1Columns() {
            return table1Columns;
        }

        public List<? extends TableColumn> getTable2Columns() {
            return table2Columns;
        }

        public List<? extends TableColumn> getJoinTableColumns1() {
            return joinTableColumns1;
        }

        public List<? extends TableColumn> getJoinTableColumns2() {
            return joinTableColumns2;
        }

        /**
         * Mixes all four lists, counting null as 0, so paths that are equal under equals hash
         * alike.
         */
        @Override
        public int hashCode() {
            int hash = 7;
            hash = 17 * hash + (this.table1Columns != null ? this.table1Columns.hashCode() : 0);
            hash = 17 * hash + (this.table2Columns != null ? this.table2Columns.hashCode() : 0);
            hash = 17 * hash + (this.joinTableColumns1 != null ? this.joinTableColumns1.hashCode() : 0);
            hash = 17 * hash + (this.joinTableColumns2 != null ? this.joinTableColumns2.hashCode() : 0);
            return hash;
        }

        /**
         * Paths are equal when all four lists match element by element in order, with null equal
         * only to null. The same columns in another order make a different path.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final Path other = (Path) obj;
            if (this.table1Columns != other.table1Columns && (this.table1Columns == null || !this.table1Columns.equals(other.table1Columns))) {
                return false;
            }
            if (this.table2Columns != other.table2Columns && (this.table2Columns == null || !this.table2Columns.equals(other.table2Columns))) {
                return false;
            }
            if (this.joinTableColumns1 != other.joinTableColumns1 && (this.joinTableColumns1 == null || !this.joinTableColumns1.equals(other.joinTableColumns1))) {
                return false;
            }
            if (this.joinTableColumns2 != other.joinTableColumns2 && (this.joinTableColumns2 == null || !this.joinTableColumns2.equals(other.joinTableColumns2))) {
                return false;
            }
            return true;
        }

    }


    /**
     * Copied from the constructor arguments. Order matters both for rendering and for equality.
     */
    private final List<? extends Path> paths;

    /**
     * A null array or a null element throws NullPointerException. Zero paths is allowed and gives
     * a join equal to NO_JOIN.
     */
    public SQLJoin(Path... paths) {
        Preconditions.checkNotNull(paths, "paths");
        for (Path p : paths) {
            Preconditions.checkNotNull(p, "paths must not contain null elements");
        }
        this.paths = Lists.newArrayList(paths);
    }

    public List<? extends Path> getPaths() {
        return paths;
    }

    @Override
    public void appendTo(StringBuilder buf, TermEncoder encoder) {
        // Writes one JOIN for each direct path and two for each join-table path. Table1 is never
        // written here, so it must appear earlier in the statement.
        for (Path path : paths) {
            if (path.getJoinTableColumns1() == null) {

                TableDefinition table2 = path.getTable2Columns().get(0).getTable();
                SchemaQualifiedName table2Name = table2.getName();
                // Example: table1Columns [person.department_id] and table2Columns
                // [department.department_id] render INNER JOIN department ON person.department_id
                // = department.department_id, with references in the encoder's format. Several
                // pairs are joined with AND.
                if (table2Name.getTable().endsWith(JCX_SUFFIX)) {
                    buf.append("\n  LEFT OUTER JOIN ");
                } else {
                    buf.append("\n  INNER JOIN ");
                }
                table2.appendTo(buf, encoder);
                buf.append(" ON ");

                // Repeats the constructor's size rule and is evaluated only when assertions are
                // enabled.
                assert path.getTable1Columns().size() == path.getTable2Columns().size() :
                    "Expecting the same number of columns, but got: table1Columns = " + path.getTable1Columns() + ", table2Columns = " + path.getTable2Columns();

                for (int j=0;  j<path.getTable1Columns().size();  j++) {
                    if (j > 0) buf.append(" AND ");

                    TableColumn column1 = path.getTable1Columns().get(j);
                    buf.append(encoder.encodeTableColumnRef(column1.getTable().getName(), column1.getColumn()));
                    buf.append(" = "); 

                    TableColumn column2 = path.getTable2Columns().get(j);
                    buf.append(encoder.encodeTableColumnRef(column2.getTable().getName(), column2.getColumn()));

                }
            } else {
                // First joins the join table on the table1 = joinTableColumns1 pairs, then table2
                // on the table2 = joinTableColumns2 pairs. Both are INNER JOIN, whatever the
                // table2 name suffix.
                TableDefinition joinTable = path.getJoinTableColumns1().get(0).getTable();
                buf.append("\n  INNER JOIN ");
                joinTable.appendTo(buf, encoder);
                buf.append(" ON ");

                assert path.getTable1Columns().size() == path.getJoinTableColumns1().size() :
                    "Expecting the same number of columns, but got: table1Columns = " + path.getTable1Columns() + ", joinTableColumns1 = " + path.getJoinTableColumns1();

                for (int j=0;  j<path.getTable1Columns().size();  j++) {
                    if (j > 0) buf.append(" AND ");

                    TableColumn column1 = path.getTable1Columns().get(j);
                    buf.append(encoder.encodeTableColumnRef(column1.getTable().getName(), column1.getColumn()));
                    buf.append(" = ");

                    TableColumn joinColumn1 = path.getJoinTableColumns1().get(j);
                    buf.append(encoder.encodeTableColumnRef(joinColumn1.getTable().getName(), joinColumn1.getColumn()));
                }

                TableDefinition table2 = path.getTable2Columns().get(0).getTable();
                buf.append("\n  INNER JOIN ");
                table2.appendTo(buf, encoder);
                buf.append(" ON ");

                assert path.getTable2Columns().size() == path.getJoinTableColumns2().size() :
                    "Expecting the same number of columns, but got: table2Columns = " + path.getTable2Columns() + ", joinTableColumns2 = " + path.getJoinTableColumns2();

                for (int j=0;  j<path.getTable2Columns().size();  j++) {
                    if (j > 0) buf.append(" AND ");

                    TableColumn column2 = path.getTable2Columns().get(j);
                    buf.append(encoder.encodeTableColumnRef(column2.getTable().getName(), column2.getColumn()));
                    buf.append(" = ");

                    TableColumn joinColumn2 = path.getJoinTableColumns2().get(j);
                    buf.append(encoder.encodeTableColumnRef(joinColumn2.getTable().getName(), joinColumn2.getColumn()));
                }
            }
        }
    }

    /**
     * Built from the path list only, matching equals, so equal joins collapse in a Set such as the
     * one SQLSelectColumn.addJoins fills.
     */
    @Override
    public int hashCode() {
        int hash = 3;
        hash = 97 * hash + (this.paths != null ? this.paths.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SQLJoin other = (SQLJoin) obj;
        if (this.paths != other.paths && (this.paths == null || !this.paths.equals(other.paths))) {
            return false;
        }
        return true;
    }

}

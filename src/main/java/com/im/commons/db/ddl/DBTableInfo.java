/*
 * Describes one database table or view: its kind, name, schema and SQL, plus its columns, keys,
 * indexes, triggers and unique constraints, with update methods that take new lists for each part.
 */
package com.im.commons.db.ddl;

import java.io.Serializable;
import java.util.List;

/**
 * Interface to define basic DB structure
 */
public interface DBTableInfo extends Serializable {

    /**
     * Each kind fixes two flags: TABLE is neither virtual nor read-only, VIEW is read-only but not
     * virtual, and INLINE_VIEW is both.
     */
    static public enum Type {

        TABLE(false, false),
        VIEW(false, true),
        INLINE_VIEW(true, true);
        private final boolean virtual;
        private final boolean readOnly;

        private Type(boolean virtual, boolean readOnly) {
            this.virtual = virtual;
            this.readOnly = readOnly;
        }

        public boolean isVirtual() {
            return virtual;
        }

        public boolean isReadOnly() {
            return readOnly;
        }
    }

    Type getType();

    String getName();

    String getSchema();

    /**
     * Qualified name that DBItemsCache uses as a key and compares ignoring case.
     */
    String schemaPlusTable();

    String getSQL();

    boolean isReadOnly();

    DBTableInfo copy();

    DBConstraintInfo findUniqueConstraintNameForColumns(String[] columnNames);

    DBColInfo getColumn(String name);

    List<DBColInfo> getColumns();

    List<DBForeignKeyInfo> getExportedFKInfo();

    List<DBForeignKeyInfo> getImportedFKInfo();

    List<DBIndexInfo> getIndexInfo();

    List<String> getPrimaryKeyColumns();

    List<DBTriggerInfo> getTriggerInfo();

    List<DBConstraintInfo> getUniqueConstraints();

    DBTableInfo updateColumns(List<DBColInfo> columns);

    DBTableInfo updateImportedForeignKeys(List<DBForeignKeyInfo> foreignKeys);

    DBTableInfo updateExportedForeignKeys(List<DBForeignKeyInfo> foreignKeys);

    DBTableInfo updateIndexInfos(List<DBIndexInfo> indexInfos);

    DBTableInfo updateUniqueConstraintInfos(List<DBConstraintInfo> constraintInfos);
}

package com.im.commons.db.util;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.im.commons.db.ddl.DBTableInfo;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * Identity object for Java
 * <p>
 * i.e. can be used as map or set key</p>
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public final class SchemaQualifiedName implements Comparable<SchemaQualifiedName>, Serializable {

    @XmlAttribute
    private final String schema;
    @XmlAttribute
    private final String table;

    @SuppressWarnings("unused")
    private SchemaQualifiedName() {
        this(null, null);
    }

    public SchemaQualifiedName(String schema, String table) {
        this.schema = schema;
        this.table = table;
    }

    public SchemaQualifiedName(DBTableInfo ti) {
        Preconditions.checkNotNull(ti, "ti");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(ti.getName()), "Expecting non-empty table name");
        this.schema = ti.getSchema();
        this.table = ti.getName();
    }

    public String getSchema() {
        return schema;
    }

    public String getTable() {
        return table;
    }

    /**
     * @param schemaQualifiedName can be M1."TSTFRMSTR" or just TSTFRMSTR
     * @return Usually table = TSTFRMSTR, schema=M1
     */
    public static SchemaQualifiedName valueOf(String schemaQualifiedName) {
        if (schemaQualifiedName == null) {
            return null;
        }
        String[] sqn = SchemaQualifiedName.splitSchemaFromTable(schemaQualifiedName);
        return new SchemaQualifiedName(sqn[0], sqn[1]);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SchemaQualifiedName other = (SchemaQualifiedName) obj;
        return StringUtils.equalsIgnoreCase(this.schema, other.schema)
            && (StringUtils.equalsIgnoreCase(this.table, other.table));
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 67 * hash + (this.schema != null ? this.schema.toUpperCase(Locale.ROOT).hashCode() : 0);
        hash = 67 * hash + (this.table != null ? this.table.toUpperCase(Locale.ROOT).hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        return schemaPlusTable(schema, table);
    }

    public boolean equals(String fkSchemaName, String fkTableName) {
        return equals(new SchemaQualifiedName(fkSchemaName, fkTableName));
    }

    @Override
    public int compareTo(SchemaQualifiedName o) {
        int ret = compareStringOrNull(getSchema(), o.getSchema());
        if (ret == 0) {
            ret = compareStringOrNull(getTable(), o.getTable());
        }
        return ret;
    }

    private static int compareStringOrNull(String s1, String s2) {
        if (s1 != null) {
            if (s2 != null) {
                return s1.compareToIgnoreCase(s2);
            }
            return 1;
        } else {
            if (s2 != null) {
                return -1;
            }
            return 0;
        }
    }

    /**
     * Concatenate two strings representing schema and table name eliding a null
     * value
     */
    public static String addSchemaToTableIfMissing(String schema, String tableName) {
        Preconditions.checkNotNull(tableName, "tableName");
        tableName = tableName.trim();

        Preconditions.checkArgument(!tableName.isEmpty(), "Expecting non-empty tableName");

        // If the table name contains a dot, we'll assume the developer knows what they're doing
        if (tableName.contains(".")) {
            return tableName;
        }

        if (Strings.isNullOrEmpty(schema)) {
            return tableName;
        } else {
            Logger.getLogger(SchemaQualifiedName.class.getName()).log(Level.INFO, null, 
                new Throwable("Table name needed prefixing with schema. Fix the real problem! schema = '" + schema + "', tableName = '" + tableName + "'"));
            return schema + '.' + tableName;
        }
    }

    /**
     * Split a concatenated schema name into schema and tableName
     * <p>
     * The array returned always has two elements. A null schema is returned as
     * null;</p>
     *
     * @param schemaPlusTable " TABLE" or "SCHEMA.TABLE" format
     * @return array of {schema,tableName}
     * @throws NullPointerException if schemaPlusTable is null
     */
    public static String[] splitSchemaFromTable(String schemaPlusTable) {
        Preconditions.checkNotNull(schemaPlusTable, "schemaPlusTable");
        final int dot = schemaPlusTable.indexOf('.');
        if (dot > 0) {
            final String s = schemaPlusTable.substring(0, dot);
            final String t = schemaPlusTable.substring(dot + 1);
            return new String[]{s, t};
        }
        return new String[]{null, schemaPlusTable};
    }

    public static String schemaPlusTable(String schema, String table) {
        if (schema != null && !table.contains(".")) {
            return schema + '.' + table;
        }
        return table;
    }

    /**
     * Get escaped schema-qualified name.
     *
     * @param quoteString the quote string used to escape identifier
     * @return the quoted table name, prefixed with the quoted schema if there is one
     */
    public String getEscapedSQN(String quoteString) {
        Preconditions.checkNotNull(quoteString, "Please pass a valid, non null quouteString");

        String sch = getSchema();
        if (sch == null) {
            return (quoteString + getTable() + quoteString);
        }
        return (quoteString + sch + quoteString + '.' + quoteString + getTable() + quoteString);
    }
}

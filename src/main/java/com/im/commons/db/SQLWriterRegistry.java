/*
 * Turns JDBC values into SQL literal text chosen by column type, and supplies the matching
 * prepared-statement placeholder. A map from ColumnSQLType to a single-value writer drives both.
 * Types with no writer fall back to toString, and placeholders fall back to "?" unless the writer
 * also implements SQLPlaceholderWriter. The constructor pre-registers one shared quoting string
 * writer, and addWriter can add or replace entries afterwards.
 */
package com.im.commons.db;

import com.google.common.collect.ImmutableList;
import com.im.commons.db.ddl.DBDatabaseInfo.ColumnSQLType;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.openide.util.NbBundle;

/**
 * Write to sql with database native values.
 *
 */
public final class SQLWriterRegistry implements SQLWriter, Serializable {

    public static final long serialVersionUID = 1L;

    /**
     * One instance is shared by every registry and every string-like type; it holds only static
     * constants, so sharing it carries no per-call state.
     */
    public static final SQLWriter.SQLValueWriter DEFAULT_STRING_WRITER = new SQLStringWriter();

    /**
     * Internal storage for native writers.
     */
    private Map<ColumnSQLType, SQLWriter.SQLValueWriter> nativeWriters = new EnumMap<ColumnSQLType, SQLWriter.SQLValueWriter>(ColumnSQLType.class);

    /**
     * Registers the quoting writer for thirteen text, LOB, ROWID and BPCHAR types; every other
     * type starts with no writer.
     */
    public SQLWriterRegistry() {
        //Add default writers
        addWriter(ColumnSQLType.CHAR, DEFAULT_STRING_WRITER);
        addWriter(ColumnSQLType.LONGVARCHAR, DEFAULT_STRING_WRITER);
        addWriter(ColumnSQLType.VARCHAR, DEFAULT_STRING_WRITER);
        addWriter(ColumnSQLType.VARCHAR2, DEFAULT_STRING_WRITER);
        addWriter(ColumnSQLType.NVARCHAR2, DEFAULT_STRING_WRITER);
        addWriter(ColumnSQLType.TEXT, DEFAULT_STRING_WRITER);
        addWriter(ColumnSQLType.TINYTEXT, DEFAULT_STRING_WRITER);
        addWriter(ColumnSQLType.MEDIUMTEXT, DEFAULT_STRING_WRITER);
        addWriter(ColumnSQLType.LONGTEXT, DEFAULT_STRING_WRITER);
        addWriter(ColumnSQLType.BLOB, DEFAULT_STRING_WRITER);
        addWriter(ColumnSQLType.CLOB, DEFAULT_STRING_WRITER);
        addWriter(ColumnSQLType.ROWID, DEFAULT_STRING_WRITER);
        addWriter(ColumnSQLType.BPCHAR, DEFAULT_STRING_WRITER);
    }

    @Override
    public String writeValueToSQL(Object value, ColumnSQLType colType) {
        // EnumMap.get returns null for a null or unregistered type, which leads to the unquoted
        // fallback: an Integer 42 yields 42, while null yields NULL.
        SQLWriter.SQLValueWriter writer = this.nativeWriters.get(colType);
        if (writer == null) {
            return (value == null) ? "NULL" : value.toString();
        }

        return writer.writeValueToSQL(value);
    }

    @Override
    public String writePlaceholderToSQL(ColumnSQLType colType) {
        SQLWriter.SQLValueWriter writer = this.nativeWriters.get(colType);
        // Only a writer that also implements SQLPlaceholderWriter can replace the plain marker;
        // none of the writers in this class do, so their types get "?".
        if (writer instanceof SQLPlaceholderWriter) {
            return ((SQLPlaceholderWriter) writer).writePlaceholderToSQL();
        }

        return "?";
    }

    /**
     * Add writer for specific value. The writer will be registered only for one
     * {@link ColumnSQLType}.
     * @param columnType
     *            column type which is handled with this writer
     * @param writer
     *            writer
     */
    public void addWriter(final ColumnSQLType columnType, final SQLWriter.SQLValueWriter writer) {
        // Map.put replaces any writer already registered for the type, including the constructor's
        // defaults; EnumMap rejects a null type with NullPointerException.
        this.nativeWriters.put(columnType, writer);
    }

    /**
     * Simple wrapper for cleaning strings written to sql.
     *
     */
    private static final class SQLStringWriter implements SQLWriter.SQLValueWriter, Serializable {

        private static final long serialVersionUID = 1L;
        private static final String SQL_QUOT_STRING = "'";
        private static final String SQL_QUOT_REPLACE = "''";

        @Override
        public String writeValueToSQL(Object value) {
            if (value == null) {
                return "NULL";
            }
            String stringValue;
            // The casts pick the overloads that read array contents rather than printing an array
            // identity string; new String decodes the bytes with the platform default charset.
            if (value instanceof char[]) {
                stringValue = String.valueOf((char[]) value);
            } else if (value instanceof byte[]) {
                stringValue = new String((byte[]) value);
            } else {
                stringValue = String.valueOf(value);
            }
            // Doubles each single quote, then wraps the result in quotes, so O'Brien becomes
            // 'O''Brien'; a quote is not a regex metacharacter, so replaceAll matches it
            // literally.
            String s = stringValue.replaceAll(SQL_QUOT_STRING, SQL_QUOT_REPLACE);
            return SQL_QUOT_STRING + s + SQL_QUOT_STRING;
        }
    }

    /**
     * Formats a non-null value as argument {0} of the given MessageFormat pattern, so a pattern
     * CAST({0} AS X) turns 5 into CAST(5 AS X).
     */
    public static final class SQLMessageFormatWriter implements SQLWriter.SQLValueWriter, Serializable {

        private final String messageFormat;

        public SQLMessageFormatWriter(String messageFormat) {
            this.messageFormat = messageFormat;
        }

        @Override
        public String writeValueToSQL(Object value) {
            return (value == null) ? "NULL" : MessageFormat.format(this.messageFormat, value);
        }
    }

    /**
     * Writes dates to sql, also for columns whose types don't match java types.
     */
    public static final class SQLDateWriter implements SQLValueWriter, Serializable {

        public static final long serialVersionUID = 1L;
        private final MessageFormat sqlDateFormat;
        private final DateFormat dbDateFormat;
        private final List<DateFormat> dateFormats;

        public SQLDateWriter(final String sqlFormat, final String dateFormat) {
            this.sqlDateFormat = new MessageFormat(sqlFormat);
            this.dbDateFormat = new SimpleDateFormat(dateFormat, Locale.US);
            // Parsing tries these formats in this order and keeps the first success: the
            // configured format, then the default-locale date styles, then yyyy-MM-dd; output
            // always uses the configured format.
            this.dateFormats = ImmutableList.<DateFormat>of(dbDateFormat,
                    DateFormat.getDateInstance(),
                    DateFormat.getDateInstance(DateFormat.SHORT),
                    DateFormat.getDateInstance(DateFormat.MEDIUM),
                    DateFormat.getDateInstance(DateFormat.LONG),
                    new SimpleDateFormat("yyyy-MM-dd", Locale.US));
        }

        @Override
        public String writeValueToSQL(Object value) {
            if (value == null) {
                return "NULL";
            }
            String d = formatDate(value);
            // The normalised date string is argument {0} of sqlFormat, so that pattern supplies
            // the surrounding SQL syntax.
            return sqlDateFormat.format(new Object[]{d});
        }

        /**
         * Returns default string output in {@link SimpleDateFormat}.
         *
         * @param value date or its string representation
         * @return string as acceptable sql date representation
         */
        private String formatDate(Object value) {
            Date date = null;
            if (!(value instanceof Date)) {
                String str = value.toString();
                for (DateFormat df : dateFormats) {
                    try {
                        // Formats are cloned before each parse or format because DateFormat keeps
                        // mutable calendar state and is not thread-safe.
                        DateFormat newDF = (DateFormat) df.clone();
                        date = newDF.parse(str);
                        break;
                    } catch (ParseException ex) {
                        // try next format
                    }
                }
            } else {
                date = (Date) value;
            }

            if (date != null) {
                DateFormat newDF = (DateFormat) dbDateFormat.clone();
                return newDF.format(date);
            } else {
                // Reached only for text that no format could parse; the message includes the
                // rejected value.
                throw new IllegalArgumentException(NbBundle.getMessage(SQLWriterRegistry.class, "EXC_DateConversion", String.valueOf(value)));
            }
        }
    }
}

package com.im.commons.db.util;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.im.commons.db.DBType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.UncategorizedSQLException;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.MetaDataAccessException;
import org.springframework.jdbc.support.SQLExceptionTranslator;

public final class DBUtils {
    private DBUtils() {
    }

    public static String repeat(final String val, final String sep, final int count) {
        final StringBuilder buf = new StringBuilder();
        buf.append(val);

        for (int i = 1; i < count; i++) {
            buf.append(sep);
            buf.append(val);
        }

        return buf.toString();
    }

    @Deprecated
    public static String join(final Collection<?> values, final String separator) {
        if ((values == null) || values.isEmpty()) {
            return "";
        }

        return Joiner.on(separator).join(values);
    }

    @Deprecated
    public static void join(final StringBuilder buf, final Object[] values, final String separator) {
        if (values == null) {
            return;
        }

        Joiner.on(separator).appendTo(buf, values);
    }

    @Deprecated
    public static String join(final Object[] values, final String separator) {
        if ((values == null) || (values.length == 0)) {
            return "";
        }

        return Joiner.on(separator).join(values);
    }

    /**
     * Remove quotes (') from txt, if present.
     *
     * @param txt the string containing quoted string
     */
    public static String stripQuotes(final String txt) {
        if (Strings.isNullOrEmpty(txt)) {
            return txt;
        }

        if (txt.startsWith("\'") && txt.endsWith("\'") && (txt.length() > 2)) {
            return txt.substring(1, txt.length() - 1);
        }

        if (txt.startsWith("\"") && txt.endsWith("\"") && (txt.length() > 2)) {
            return txt.substring(1, txt.length() - 1);
        }

        return txt;
    }

    /**
     * Remove parens.
     *
     * @param txt the string containing parenthesized string
     */
    public static String stripParenthesis(final String txt) {
        return (txt.startsWith("(") && txt.endsWith(")") && (txt.length() > 2)) ? stripParenthesis(txt.substring(1, txt.length() - 1)) : txt;
    }

    public static String findStringNotPresent(final List<String> values) {
        final String seps = ",!#^*%@~`_£\\/?$¬;|&";

        for (int i = 0; i < seps.length(); i++) {
            final String sep = seps.substring(i, i + 1);
            boolean found = false;

            for (final String s : values) {
                if (s.contains(sep)) {
                    found = true;

                    break;
                }
            }

            if (!found) {
                return sep;
            }
        }

        throw new IllegalStateException("Unable to find a valid separator amongst these characters: " + seps);
    }

    public static PreparedStatementCreator createPreparedStatementCreator(final String sql, final int fetchSize) {
        return new PreparedStatementCreatorImpl(sql, fetchSize);
    }

    public static PreparedStatementCreator createPreparedStatementCreator(final String sql, final DBType dbType) {
        return new PreparedStatementCreatorImpl(sql, dbType.getPreferedFetchSize());
    }

    private static final class PreparedStatementCreatorImpl implements PreparedStatementCreator {
        private final String sql;
        private final int fetchSize;

        PreparedStatementCreatorImpl(final String sql, final int fetchSize) {
            this.sql = sql;
            this.fetchSize = fetchSize;
        }

        @Override
        public PreparedStatement createPreparedStatement(final Connection con) throws SQLException {
            final PreparedStatement ps = con.prepareStatement(sql);
            ps.setFetchSize(fetchSize);

            return ps;
        }
    } // private static final class PreparedStatementCreatorImpl

    /**
     * Compares two version strings.
     * <p>
     * Use this instead of String.compareTo() for a non-lexicographical comparison
     * that works for version strings. e.g. "1.10".compareTo("1.6").
     * </p>
     *
     * @param versionA version string to compare with B
     * @param versionB version string to compare with A
     *
     * @return the result is -1 if versionA precedes versionB, 0 if versionA is equal to versionB, or 1 if versionA follows versionB.
     */
    public static int compareTwoStringVersions(final String versionA, final String versionB) {
        final String[] tokensA = Strings.isNullOrEmpty(versionA) ? new String[]{} : versionA.split("\\.");
        final String[] tokensB = Strings.isNullOrEmpty(versionB) ? new String[]{} : versionB.split("\\.");

        for (int i = 0; i < Math.max(tokensA.length, tokensB.length); i++) {
            final int digitA = i < tokensA.length ? Integer.parseInt(tokensA[i]) : 0;
            final int digitB = i < tokensB.length ? Integer.parseInt(tokensB[i]) : 0;

            if (digitA < digitB) {
                return -1;
            }

            if (digitA > digitB) {
                return 1;
            }
        }

        //return 0 if each token matches, missing tokens counting as 0
        return 0;
    }

    public static List<UUID> getUUIDsFromParams(final Object[] params) {
        final ImmutableList.Builder<UUID> uuids = ImmutableList.builder();

        for (final Object param : params) {
            if (param instanceof String && ((String) param).contains("usrOpId:")) {
                uuids.add(UUID.fromString(((String) param).split("usrOpId:")[1]));
            }
        }

        return uuids.build();
    }

    public static String getIdentifierQuoteString(final DataSource ds) throws MetaDataAccessException {
        return JdbcUtils.extractDatabaseMetaData(ds, "getIdentifierQuoteString");
    }

    /**
     * Translate the given {@link SQLException} into a generic
     * {@link DataAccessException}.
     *
     * @param translator the translator to try first
     * @param task readable text describing the task being attempted
     * @param sql SQL query or update that caused the problem (may be <code>null</code>)
     * @param ex the offending {@code SQLException}
     *
     * @return the {@link DataAccessException} wrapping the {@link SQLException}
     */
    public static DataAccessException translate(final SQLExceptionTranslator translator, final String task, final String sql, final SQLException ex) {
        // Check for well-known DataAccessException exception subclasses
        DataAccessException dae = translator.translate(task, sql, ex);

        if (dae != null) {
            // could be one of well-known exceptions
            // or could be a DataAccessResourceException or an UncategorizedSQLException itself
            return dae;
        } else {
            return new UncategorizedSQLException(task, sql, ex);
        }
    }
}

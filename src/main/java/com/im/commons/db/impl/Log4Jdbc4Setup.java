/*
 * Turns on log4jdbc-based SQL logging for JDBC URLs and keeps the levels of five jdbc.* loggers in
 * line with module preferences. setupLoggingFor loads the spy driver through the class loader
 * found in the global Lookup, applies the current logger levels and returns the URL with the
 * "jdbc:log4" prefix. On any failure it returns the URL unchanged. The singleton's constructor
 * sets default log4jdbc system properties only where none are set, attaches filter F to each
 * jdbc.* logger, and registers a listener that re-runs updateLoggers when either preference key
 * changes. F masks password arguments, flattens or prefixes multi-line messages and caps each
 * record's level at its logger's effective level.
 */
package com.im.commons.db.impl;

import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Filter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;
import org.openide.util.WeakListeners;

public final class Log4Jdbc4Setup {
    /**
     * Lazy, synchronized creation. The first call also runs the constructor's side effects: system
     * property defaults, the logger filters and the preference listener.
     */
    public static synchronized Log4Jdbc4Setup getInstance() {
        if (instance == null) {
            instance = new Log4Jdbc4Setup();
        }
        return instance;
    }

    public String setupLoggingFor(String jdbcConnectUrl) {
        try {
            //Find jdbc driver of LOG4JDBC loaded by other ClassLoader
            Class.forName("net.sf.log4jdbc.DriverSpy", true, Lookup.getDefault().lookup(ClassLoader.class));
            // Levels are recomputed on every call from the stored logger spec and the legacy
            // boolean flag, so each new URL picks up the current settings.
            updateLoggers(preferences.get(PREF_JDBC_LOGGERS, null), preferences.getBoolean(PROP_LOG_SQL_STATEMENTS, false));
            // Example: "jdbc:oracle:thin:@h" becomes "jdbc:log4jdbc:oracle:thin:@h", which routes
            // the connection through the spy driver.
            return "jdbc:log4" + jdbcConnectUrl;
        } catch (Exception e) {
            // Any exception lands here, including the driver class not being found. The caller
            // then connects with the plain URL and gets no SQL logging.
            LOG.log(Level.WARNING, null, e);
            return jdbcConnectUrl;
        }
    }

    //~ Inner Classes ----------------------------------------------------------------------------------------------------------------------------
    /**
     * Hides database passwords and flattens or prefixes multi-line log messages.
     */
    private static final class F implements Filter {
        //~ Static fields/initializers -----------------------------------------------------------------------------------------------------------

        static final F FLATTEN = new F(true);
        /**
         * FLATTEN joins multi-line messages into one line. PREFIX keeps the line breaks but puts a
         * header line before them. Both instances are shared by several loggers and keep no
         * per-record state.
         */
        static final F PREFIX = new F(false);

        //~ Instance fields ----------------------------------------------------------------------------------------------------------------------
        private final Pattern pattern;

        /**
         * Group 1 captures the quoted argument of a use_password(...) call, quotes included. The
         * greedy '.+' runs to the last quote that is followed by ')'.
         */
        private final Pattern passwordPattern;

        //~ Constructors -------------------------------------------------------------------------------------------------------------------------
        private F(final Boolean singleLine) {
            // A null pattern selects prefix mode in isLoggable.
            this.pattern = singleLine ? Pattern.compile("(\\s)+") : null;
            this.passwordPattern = Pattern.compile("jchem_core_pkg.use_password\\(('.+')\\)");
        }

        //~ Methods ------------------------------------------------------------------------------------------------------------------------------
        @Override
        public boolean isLoggable(final LogRecord record) {
            String message = record.getMessage();

            Matcher pwdMatcher = passwordPattern.matcher(message);

            // Only the first match is masked. Example: "use_password('x')" becomes "use_password("
            // + the bundle's MSG_DBPasswordHidden text + ")", so the quotes are dropped along with
            // the value.
            if (pwdMatcher.find()) {
                message = message.subSequence(0, pwdMatcher.start(1))
                        + NbBundle.getMessage(Log4Jdbc4Setup.class, "MSG_DBPasswordHidden")
                        + message.substring(pwdMatcher.end(1));

                record.setMessage(message);
            }

            // A message without a newline is left as it is, apart from the masking above.
            if ((message != null) && (message.indexOf('\n') != -1)) {
                if (pattern != null) {
                    // Example: "SELECT a\n  FROM t" becomes "SELECT a FROM t".
                    message = pattern.matcher(message).replaceAll(" ");
                    record.setMessage(message);
                } else {
                    final StringBuilder sb = new StringBuilder();
                    // Builds a header such as "INFO [jdbc.sqlonly]:" followed by a newline and the
                    // original text. The bracketed logger name is left out when the name is null
                    // or empty.
                    sb.append(record.getLevel().getName());

                    final String loggerName = record.getLoggerName();

                    if ((loggerName != null) && (loggerName.length() > 0)) {
                        sb.append(" [");
                        sb.append(loggerName);
                        sb.append(']');
                    }

                    sb.append(":\n");
                    sb.append(message);
                    record.setMessage(sb.toString());
                }
            }

            // Looks up the logger by the record's name and walks up its parents to find the first
            // explicitly set level.
            Logger logger = Logger.getLogger(record.getLoggerName());
            Level loggerLevel = getEffectiveLoggerLevel(logger);

            // Records more severe than the logger's effective level are lowered to that level.
            // Example: jdbc.sqlonly set to FINE (500) turns an INFO (800) record into FINE. The
            // filter returns true every time, so it rewrites records but never drops them.
            if ((loggerLevel != null) && (record.getLevel().intValue() > loggerLevel.intValue())) {
                record.setLevel(loggerLevel);
            }

            return true;
        }

        /**
         * Returns null only if neither the logger nor any ancestor, the root included, has a level
         * set.
         */
        private static Level getEffectiveLoggerLevel(Logger logger) {
            for (; logger != null; logger = logger.getParent()) {
                Level level = logger.getLevel();

                if (level != null) {
                    return level;
                }
            }

            return null;
        }
    }

    //~ Static fields/initializers ---------------------------------------------------------------------------------------------------------------
    private static final Logger LOG = Logger.getLogger(Log4Jdbc4Setup.class.getName());
    /**
     * Guarded by the class lock taken in getInstance.
     */
    private static Log4Jdbc4Setup instance;

    /**
     * These are the only loggers updateLoggers touches. Each one gets a level from the preferences
     * and the matching F filter.
     */
    private static final Logger LOG4JDBC_SQLONLY = Logger.getLogger("jdbc.sqlonly");
    private static final Logger LOG4JDBC_SQLTIMING = Logger.getLogger("jdbc.sqltiming");
    private static final Logger LOG4JDBC_AUDIT = Logger.getLogger("jdbc.audit");
    private static final Logger LOG4JDBC_RESULTSET = Logger.getLogger("jdbc.resultset");
    private static final Logger LOG4JDBC_CONNECTION = Logger.getLogger("jdbc.connection");

    private static final String PROP_LOG_SQL_STATEMENTS = "PROP_LOG_SQL_STATEMENTS";
    private static final String PREF_JDBC_LOGGERS = "jdbc.loggers";

    //~ Instance fields --------------------------------------------------------------------------------------------------------------------------
    private Preferences preferences;
    /**
     * The listener is held in a field because WeakListeners.create gives the Preferences node only
     * a weak reference to it. This field is what keeps it alive as long as the singleton.
     */
    private final PreferenceChangeListener listener = (final PreferenceChangeEvent evt) -> {
        if (PREF_JDBC_LOGGERS.equals(evt.getKey()) || PROP_LOG_SQL_STATEMENTS.equals(evt.getKey())) {
            LOG.log(Level.INFO, "preferenceChange: ''{0}'' = ''{1}''", new Object[]{evt.getKey(), evt.getNewValue()});
            // Both keys are re-read, not just the one that changed, because updateLoggers rebuilds
            // all five levels from scratch.
            updateLoggers(preferences.get(PREF_JDBC_LOGGERS, null), preferences.getBoolean(PROP_LOG_SQL_STATEMENTS, false));
        }
    };

    //~ Constructors -----------------------------------------------------------------------------------------------------------------------------
    private Log4Jdbc4Setup() {
        // static constants
        setIfEmpty("log4jdbc.dump.sql.maxlinelength", "0");
        // Because setIfEmpty is used, any -D value given at startup takes precedence over these
        // defaults.
        setIfEmpty("log4jdbc.dump.sql.addsemicolon", "true");
        setIfEmpty("log4jdbc.trim.sql", "false");
        setIfEmpty("log4jdbc.debug.stack.prefix", "com.im");

        LOG4JDBC_SQLONLY.setFilter(F.PREFIX);
        // Only jdbc.sqltiming output is flattened to one line. The other four loggers keep line
        // breaks behind a header.
        LOG4JDBC_SQLTIMING.setFilter(F.FLATTEN);
        LOG4JDBC_AUDIT.setFilter(F.PREFIX);
        LOG4JDBC_RESULTSET.setFilter(F.PREFIX);
        LOG4JDBC_CONNECTION.setFilter(F.PREFIX);

        // dynamic or customized config
        preferences = NbPreferences.forModule(Log4Jdbc4Setup.class);
        // The wrapper returned by WeakListeners.create is what gets registered on the node, not
        // the listener itself.
        preferences.addPreferenceChangeListener(WeakListeners.create(PreferenceChangeListener.class, listener, preferences));
    }

    /**
     * Every logger starts at OFF, so any logger not named in the spec ends up switched off. The
     * boolean is used only when the spec is null or empty, and then it turns on jdbc.sqlonly at
     * INFO. Example: "jdbc.sqlonly=DEBUG,jdbc.audit" gives sqlonly FINE and audit INFO, with the
     * other three OFF.
     */
    private static void updateLoggers(final String loggers, final boolean legacyPrefs) {
        final Map<Logger, Level> updatedLogLevels = new HashMap<>();
        updatedLogLevels.put(LOG4JDBC_SQLONLY, Level.OFF);
        updatedLogLevels.put(LOG4JDBC_SQLTIMING, Level.OFF);
        updatedLogLevels.put(LOG4JDBC_AUDIT, Level.OFF);
        updatedLogLevels.put(LOG4JDBC_RESULTSET, Level.OFF);
        updatedLogLevels.put(LOG4JDBC_CONNECTION, Level.OFF);

        if (Strings.isNullOrEmpty(loggers)) {
            if (legacyPrefs) {
                updatedLogLevels.put(LOG4JDBC_SQLONLY, Level.INFO);
            }
        } else {
            // Entries are not trimmed, and names are matched by substring, so " jdbc.audit" still
            // matches. An entry that matches no logger is ignored. A later entry for the same
            // logger overrides an earlier one.
            String[] parts = loggers.split(",");

            for (String part : parts) {
                int idx = part.indexOf('=');

                String logger;
                Level level;

                if (idx != -1) {
                    logger = part.substring(0, idx);
                    // Level text that parseLevel does not recognise falls back to INFO, as does an
                    // entry with no '=' at all.
                    level = parseLevel(part.substring(idx + 1), Level.INFO);
                } else {
                    logger = part;
                    level = Level.INFO;
                }

                if (logger.contains(LOG4JDBC_SQLONLY.getName())) {
                    updatedLogLevels.put(LOG4JDBC_SQLONLY, level);
                } else if (logger.contains(LOG4JDBC_SQLTIMING.getName())) {
                    updatedLogLevels.put(LOG4JDBC_SQLTIMING, level);
                } else if (logger.contains(LOG4JDBC_AUDIT.getName())) {
                    updatedLogLevels.put(LOG4JDBC_AUDIT, level);
                } else if (logger.contains(LOG4JDBC_RESULTSET.getName())) {
                    updatedLogLevels.put(LOG4JDBC_RESULTSET, level);
                } else if (logger.contains(LOG4JDBC_CONNECTION.getName())) {
                    updatedLogLevels.put(LOG4JDBC_CONNECTION, level);
                }
            }
        }

        for (Map.Entry<Logger, Level> entry : updatedLogLevels.entrySet()) {
            Logger logger = entry.getKey();

            // A system property such as "jdbc.sqlonly.level" pins that logger, and preference
            // changes then leave it alone.
            if (!System.getProperties().containsKey(logger.getName() + ".level")) {
                logger.setLevel(entry.getValue());
            }
        }
    }

    /**
     * Matching is case-insensitive and by substring, tested in this order, and the first hit wins.
     * DEBUG, FINE* and ALL give FINE. INFO gives INFO. ERROR, WARNING, SEVERE and CONFIG give
     * WARNING. OFF gives OFF. Example: "warning" gives WARNING, while "trace" or an empty string
     * gives def.
     */
    private static Level parseLevel(String levelName, Level def) {
        if (!Strings.isNullOrEmpty(levelName)) {
            levelName = levelName.toUpperCase();

            if (levelName.contains("DEBUG") || levelName.contains("FINE") || levelName.contains("FINER")
                    || levelName.contains("FINEST") || levelName.contains("ALL")) {
                return Level.FINE;
            } else if (levelName.contains("INFO")) {
                return Level.INFO;
            } else if (levelName.contains("ERROR") || levelName.contains("WARNING") || levelName.contains("SEVERE")
                    || levelName.contains("CONFIG")) {
                return Level.WARNING;
            } else if (levelName.contains("OFF")) {
                return Level.OFF;
            }
        }

        return def;
    }

    /**
     * Sets the property only when no value exists for the key, so existing values, even empty
     * ones, are kept.
     */
    private static void setIfEmpty(final String propKey, final String propValue) {
        if (!System.getProperties().containsKey(propKey)) {
            System.setProperty(propKey, propValue);
        }
    }
}

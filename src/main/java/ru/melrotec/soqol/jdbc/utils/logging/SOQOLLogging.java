package ru.melrotec.soqol.jdbc.utils.logging;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * All members are static. Every log call does nothing while LOGGER is null, and it stays null
 * until loadSetting reads a level other than OFF.
 */
public abstract class SOQOLLogging {

    // Root logger name for the driver logging
    private static final String ROOT_LOGGER_NAME = "ru.melrotec.soqol";
    // Local logger name for the driver logging
    private static final String LOCAL_LOGGER_NAME = "ru.melrotec.soqol.jdbc";
    // Root logger reference
    private static final Logger ROOT_LOGGER = Logger.getLogger(ROOT_LOGGER_NAME);
    // Local logger reference
    private static Logger LOGGER = null;
    // Keys in the local logger properties
    private static final String LOCAL_LOGGER_KEY = SOQOLHandler.class.getCanonicalName();
    // Name of the properties file with the local logger settings
    private static final String LOGGING_CONFIG_FILE_NAME = "soqol-logging.properties";


    public static Logger getRootLogger() {
        return ROOT_LOGGER;
    }

    public static boolean isLoggable(Level level) {
        return LOGGER != null && LOGGER.isLoggable(level);
    }

    public static void log(Level level, String msg, Throwable ex) {
        if (LOGGER != null) {
            LOGGER.log(level, msg, ex);
        }
    }

    public static void log(Level level, String msg, String ... params) {
        if (LOGGER != null) {
            LOGGER.log(level, msg, params);
        }
    }

    public static void severe(String msg) {
        if (LOGGER != null) {
            LOGGER.severe(msg);
        }
    }

    public static void warning(String msg) {
        if (LOGGER != null) {
            LOGGER.warning(msg);
        }
    }

    public static void info(String msg) {
        if (LOGGER != null) {
            LOGGER.info(msg);
        }
    }

    public static void fine(String msg) {
        if (LOGGER != null) {
            LOGGER.fine(msg);
        }
    }

    /**
     * Reads soqol-logging.properties through this class's loader. A missing file or any failure,
     * such as a bad number or formatter class, is only reported as a warning on the root logger
     * and is never thrown.
     */
    public static void loadSetting() {
        try {
            InputStream loggingPropFile = SOQOLLogging.class.getClassLoader().getResourceAsStream(LOGGING_CONFIG_FILE_NAME);
            if (loggingPropFile == null) {
                getRootLogger().warning("jar doesn't contain " + LOGGING_CONFIG_FILE_NAME);
                return;
            }
            Properties p = new Properties();
            try {
                p.load(loggingPropFile);
            } finally {
                loggingPropFile.close();
            }
            addLogger(p);

        } catch (Throwable ex) {
            // A logger left without its handler would pass the driver's messages to its parents.
            LOGGER = null;
            getRootLogger().warning("SOQOLLogging::loadSetting: " + ex.getMessage());
        }
    }

    private static void addLogger(Properties p) throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException {
        // Keys have the form "<handler canonical name>.level", ".formatter" and so on. A missing,
        // blank or OFF level disables driver logging by clearing LOGGER.
        String logLevel = p.getProperty(LOCAL_LOGGER_KEY + ".level", "OFF");
        if (logLevel == null || logLevel.trim().isEmpty() || "OFF".equalsIgnoreCase(logLevel.trim())) {
            LOGGER = null;
            return;
        }
        // Logger.getLogger returns the same named logger on every call, so each successful
        // addLogger adds one more handler to it.
        LOGGER = Logger.getLogger(LOCAL_LOGGER_NAME);
        // Init values
        String logFormatter = p.getProperty(LOCAL_LOGGER_KEY + ".formatter", "java.util.logging.SimpleFormatter");
        String logEncoding = p.getProperty(LOCAL_LOGGER_KEY + ".encoding", "UTF-8");
        String logCount = p.getProperty(LOCAL_LOGGER_KEY + ".count", "10");
        String logAppend = p.getProperty(LOCAL_LOGGER_KEY + ".append", "true");
        // With the defaults, files rotate at 200,000,000 bytes across 10 generations. In the
        // pattern, %u keeps concurrent writers apart and %g numbers the generation.
        String logLimit = p.getProperty(LOCAL_LOGGER_KEY + ".limit", Integer.toString(200_000_000));
        String logPattern = p.getProperty(LOCAL_LOGGER_KEY + ".pattern", "./soqol-jdbc-log.%u.%g.log");
        // Create and set the parameters for a logger file handler
        SOQOLHandler fh = new SOQOLHandler(logPattern, Integer.parseInt(logLimit), Integer.parseInt(logCount), Boolean.parseBoolean(logAppend));
        try {
            fh.setEncoding(logEncoding);
            // The formatter class needs an accessible no-argument constructor.
            fh.setFormatter((Formatter) Class.forName(logFormatter).newInstance());
            // Level.parse accepts level names or integer values. LOGGER gets the handler's level,
            // and LOGGER's level is what isLoggable checks.
            fh.setLevel(Level.parse(logLevel));
        } catch (Throwable e) {
            // A handler that could not be set up is closed, so its log file is not left open.
            fh.close();
            throw e;
        }
        LOGGER.setLevel(fh.getLevel());
        // Add handler to local logger
        LOGGER.addHandler(fh);
    }

}

/*
 * Loads driver-wide settings once from a classpath properties resource into static fields, and
 * builds per-connection statement-cache and charset settings from connection properties.
 * loadSettings fills the statics; each instance made by newInstance falls back to them for any
 * cache value its properties lack, so until loadSettings has found the resource those fallbacks
 * are the initial zeros. Every cache number passes through a small Calculator that clamps
 * out-of-range input. The threshold is computed first and then handed to the size calculator,
 * whose result can force the threshold back to 0.
 */
package ru.melrotec.soqol.jdbc.utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;

import ru.melrotec.soqol.jdbc.utils.logging.SOQOLLogging;

public class SOQOLDriverParams {

    public static final String JDBC_JNI_LIB_CONFIG_RESOURCE_NAME = "soqol-jdbc-driver.properties";
    public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;
    public static final String JDBC_JNI_LIB_CONFIG_VERSION_KEY = "JNI_LIBRARY_VERSION";

    /**
     * These statics keep their initial values until loadSettings finds the resource; if it is
     * absent they are never changed, so name strings stay empty and versions stay 0.
     */
    private static String driverName = "";
    private static String driverVersion = "";
    private static int driverMajorVersion = 0;
    private static int driverMinorVersion = 0;

    private static String driverDatabaseProductName = "";
    private static int driverDatabaseMajorVersion = 0;
    private static int driverDatabaseMinorVersion = 0;

    private static String driverLibVersion = "";

    private static int driverStmtCacheSize = 0;
    private static int driverStmtCacheThreshold = 0;
    private static int driverEscapeSyntaxCacheSize = 0;

    private static RoundingMode driverRoundingMode = RoundingMode.HALF_UP;

    public static SOQOLDriverParams newInstance(Properties properties) {
        return new SOQOLDriverParams(properties);
    }

    /**
     * A missing resource is not an error here: the null stream skips everything and nothing is
     * logged. Properties.load runs before any assignment, so an IOException leaves every static
     * untouched and is only logged as a warning.
     */
    public static void loadSettings() {
        try {
            InputStream inputStream = SOQOLDriverParams.class.getClassLoader().getResourceAsStream(JDBC_JNI_LIB_CONFIG_RESOURCE_NAME);
            if (inputStream != null) {
                Properties p = new Properties();
                p.load(inputStream);
                inputStream.close();

                driverName = p.getProperty("DATABASE_JDBC_DRIVER_NAME", "SoQoL JDBC Driver");
                driverVersion = p.getProperty("JAVA_JDBC_DRIVER_VERSION", "1.0");
                driverMajorVersion = SOQOLUtils.convertStringToInt(p.getProperty("JAVA_JDBC_DRIVER_VERSION_MAJOR", "1"));
                driverMinorVersion = SOQOLUtils.convertStringToInt(p.getProperty("JAVA_JDBC_DRIVER_VERSION_MINOR", "0"));

                // Unlike its neighbours this key has no default, so the field becomes null, not
                // empty, when the key is absent.
                driverLibVersion = p.getProperty(JDBC_JNI_LIB_CONFIG_VERSION_KEY);

                driverDatabaseProductName = p.getProperty("DATABASE_PRODUCT_NAME", "SoQoL Database");
                driverDatabaseMajorVersion = SOQOLUtils.convertStringToInt(p.getProperty("DATABASE_PRODUCT_VERSION_MAJOR", "1"));
                driverDatabaseMinorVersion = SOQOLUtils.convertStringToInt(p.getProperty("DATABASE_PRODUCT_VERSION_MINOR", "0"));

                // The order matters: the clamped threshold must exist before the size calculator
                // gets it, and is then overwritten by calculateDependentValue. With the defaults,
                // threshold 5 and size 64 stay 5 and 64; with size 200 the size becomes 0 and the
                // threshold is reset to 0 as well.
                driverStmtCacheThreshold = new CacheThresholdCalculator(SOQOLUtils.convertStringToInt(p.getProperty("JAVA_JDBC_DRIVER_STMT_CACHE_THRESHOLD", "5"))).calculate();
                Calculator calc = new CacheSizeCalculator(SOQOLUtils.convertStringToInt(p.getProperty("JAVA_JDBC_DRIVER_STMT_CACHE_SIZE", "64")), driverStmtCacheThreshold);
                driverStmtCacheSize = calc.calculate();
                driverStmtCacheThreshold = calc.calculateDependentValue();

                // Accepted range is 0 to 8191; anything else, such as 10000 or -5, becomes -1. The
                // default 1024 is kept.
                driverEscapeSyntaxCacheSize = new EscapeSyntaxCacheSizeCalculator(SOQOLUtils.convertStringToInt(p.getProperty("JAVA_JDBC_DRIVER_ESCAPE_SYNTAX_CACHE_SIZE", "1024"))).calculate();

                // Matches the configured text against enum constant names ignoring case, so
                // "half_even" selects HALF_EVEN; a text matching no constant, such as "half-up",
                // falls back to HALF_UP.
                driverRoundingMode = Arrays.stream(RoundingMode.values())
                                           .filter(v -> v.name().equalsIgnoreCase(p.getProperty("JAVA_JDBC_DRIVER_ROUNDING_MODE", "HALF_UP")))
                                           .findFirst()
                                           .orElse(RoundingMode.HALF_UP);

                // String.format and the long argument list run only when isLoggable(Level.FINE)
                // returns true.
                if (SOQOLLogging.isLoggable(Level.FINE)) {
                    SOQOLLogging.fine(String.format("driverName %s; driverVersion: %s; driverMajorVersion: %d; driverMinorVersion: %d; " +
                                                    "driverLibVersion: %s; " +
                                                    "driverDatabaseProductName %s; driverDatabaseMajorVersion: %d; driverDatabaseMinorVersion: %d; " +
                                                    "driverStmtCacheSize: %d; driverStmtCacheThreshold: %d; driverEscapeSyntaxCacheSize: %d; " +
                                                    "driverRoundingMode: %s.",
                                                    driverName, driverVersion, driverMajorVersion, driverMinorVersion, driverLibVersion,
                                                    driverDatabaseProductName, driverDatabaseMajorVersion, driverDatabaseMinorVersion,
                                                    driverStmtCacheSize, driverStmtCacheThreshold, driverEscapeSyntaxCacheSize, driverRoundingMode.name()));
                }
            }
        } catch (IOException e) {
            SOQOLLogging.warning(e.getMessage());
        }
    }

    public static String getDriverLibVersion() {
        return driverLibVersion;
    }

    public static String getDatabaseProductName() {
        return driverDatabaseProductName;
    }

    public static String getDriverName() {
        return driverName;
    }

    public static String getDriverVersion() {
        return driverVersion;
    }

    public static int getDatabaseMajorVersion() {
        return driverDatabaseMajorVersion;
    }

    public static int getDatabaseMinorVersion() {
        return driverDatabaseMinorVersion;
    }

    public static int getDriverMajorVersion() {
        return driverMajorVersion;
    }

    public static int getDriverMinorVersion() {
        return driverMinorVersion;
    }

    public static int getDriverStmtCacheSize() {
        return driverStmtCacheSize;
    }

    public static int getDriverStmtCacheThreshold() {
        return driverStmtCacheThreshold;
    }

    public static int getDriverEscapeSyntaxCacheSize() { return driverEscapeSyntaxCacheSize; }

    public static RoundingMode getDriverRoundingMode() {
        return driverRoundingMode;
    }

    /**
     * Per-connection copies of the cache settings, filled only by the constructor and read through
     * the getters below.
     */
    private int stmtCacheSize = 0;
    private int stmtCacheThreshold = 0;
    private Charset connCharset = null;

    /**
     * properties must not be null, since getProperty is called on it directly. A cache key that is
     * absent takes the static value, which is clamped again; a key that is present replaces it.
     * For example, stmtCacheSize "100" with no threshold key and a static threshold of 5 yields
     * size 100 and threshold 5, while stmtCacheSize "0" yields size 0 and threshold 0.
     */
    private SOQOLDriverParams(Properties properties) {
        String cacheThreshold = properties.getProperty(URLParser.SOQOL_STMT_CACHE_THRESHOLD);
        String cacheSize = properties.getProperty(URLParser.SOQOL_STMT_CACHE_SIZE);
        String charset = properties.getProperty(URLParser.SOQOL_CONN_CHARSET);

        connCharset = SOQOLUtils.getCharsetByName(charset);

        stmtCacheThreshold = new CacheThresholdCalculator(cacheThreshold != null ? SOQOLUtils.convertStringToInt(cacheThreshold) : driverStmtCacheThreshold).calculate();
        Calculator calc = new CacheSizeCalculator(cacheSize != null ? SOQOLUtils.convertStringToInt(cacheSize) : driverStmtCacheSize, stmtCacheThreshold);
        stmtCacheSize = calc.calculate();
        stmtCacheThreshold = calc.calculateDependentValue();

    }

    public int getStmtCacheSize() {
        return stmtCacheSize;
    }

    public int getStmtCacheThreshold() {
        return stmtCacheThreshold;
    }

    public Charset getConnCharset() {
        return connCharset;
    }

    /**
     * calculate returns the clamped primary value; calculateDependentValue returns a second value
     * that hinges on it. Of the three implementations only CacheSizeCalculator supports the second
     * method, and the others throw UnsupportedOperationException from it.
     */
    private interface Calculator {
        int calculate();
        int calculateDependentValue();
    }

    private static class CacheThresholdCalculator implements Calculator {
        private final int value;
        private CacheThresholdCalculator(int value) {
            this.value = value;
        }
        @Override
        public int calculate() {
            // Any threshold of 1 or less, negatives included, turns into 0.
            return value > 1 ? value : 0;
        }

        @Override
        public int calculateDependentValue() {
            throw new UnsupportedOperationException("CacheThresholdCalculator::getDependentValue");
        }
    }

    private static class CacheSizeCalculator implements Calculator {
        private final int value;
        private final int dependentValue;
        private CacheSizeCalculator(int value, int dependentValue) {
            this.value = value;
            this.dependentValue = dependentValue;
        }
        @Override
        public int calculate() {
            // Only sizes 2 to 127 survive; 1, 128 and negatives become 0.
            return value > 1 && value < 128 ? value : 0;
        }

        @Override
        public int calculateDependentValue() {
            // Recomputes the size, so the threshold passes through unchanged unless the size was
            // rejected, in which case it is 0.
            return calculate() < 1 ? 0 : dependentValue;
        }
    }

    private static class EscapeSyntaxCacheSizeCalculator implements Calculator {
        private final int value;
        private EscapeSyntaxCacheSizeCalculator(int value) {
            this.value = value;
        }
        @Override
        public int calculate() {
            return value > -1 && value < 8*1024 ? value : -1;
        }

        @Override
        public int calculateDependentValue() {
            throw new UnsupportedOperationException("EscapeSyntaxCacheSizeCalculator::getDependentValue");
        }
    }

}

/*
 * Registers the driver with DriverManager as soon as the class loads, then loads settings, sets up
 * the type conversion helpers and the library holder, in that order. If any of those later steps
 * throws, the registration is undone before the error leaves. The static registeredDriver field
 * records whether this class currently has an instance registered, and the DriverAction clears it
 * on deregistration. Connection requests go through URLParser, which checks and parses the URL
 * with the given properties, and each accepted call builds a new SOQOLConnectionImpl over the
 * shared library instance.
 */
package ru.melrotec.soqol.jdbc;

import java.sql.Connection;
import java.sql.DriverAction;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import ru.melrotec.soqol.jdbc.connection.SOQOLConnectionImpl;
import ru.melrotec.soqol.jdbc.utils.JDBCLibHolder;
import ru.melrotec.soqol.jdbc.utils.SOQOLDriverParams;
import ru.melrotec.soqol.jdbc.utils.URLParser;
import ru.melrotec.soqol.jdbc.utils.logging.SOQOLLogging;
import ru.melrotec.soqol.jdbc.utils.typeconv.SOQOLObjectDataConverter;
import ru.melrotec.soqol.jdbc.utils.typeconv.SOQOLObjectDataGetter;
import ru.melrotec.soqol.jdbc.utils.typeconv.SOQOLObjectDataSetter;
import ru.melrotec.soqol.jdbc.utils.typeconv.SOQOLObjectDataUtils;

public class Driver implements java.sql.Driver {

    private static final Logger LOGGER = SOQOLLogging.getRootLogger();

    /**
     * Holds the registered instance, or null before registration and after DriverManager
     * deregisters it.
     */
    private static Driver registeredDriver;

    static {
        try {
            register();
        } catch (SQLException ex) {
            LOGGER.log(Level.SEVERE, "Error ru.melrotec.soqol.jdbc.Driver registering", ex);
            // Throwing from a static initializer makes class initialization fail, so loading the
            // driver class reports the error instead of leaving an unregistered class in use.
            throw new ExceptionInInitializerError(ex);
        }
    }

    private static void register() throws SQLException {
        // Registration state comes only from the static field, not from DriverManager.
        if (isRegistered()) {
            LOGGER.severe("Driver is already registered. It can only be registered once.");
            throw new IllegalStateException("Driver is already registered. It can only be registered once.");
        }

        Driver tmpDriver = new Driver();
        // DriverManager.deregisterDriver calls this action, which is how the field returns to
        // null.
        DriverManager.registerDriver(tmpDriver, new DriverAction() {
            @Override
            public void deregister() {
                registeredDriver = null;
            }
        });

        // Set only after registerDriver succeeds, so a failed registration leaves the field null.
        registeredDriver = tmpDriver;

        // These steps run after registration. If one of them throws, the driver is deregistered
        // again, so DriverManager holds no driver whose class failed to load.
        try {
            loadSettings();

            initStatic();

            JDBCLibHolder.initialize();
        } catch (Throwable e) {
            DriverManager.deregisterDriver(tmpDriver);
            // Rethrows the same throwable unchanged; an unchecked one still ends class
            // initialization in the static block.
            throw e;
        }
    }

    private static boolean isRegistered() {
        return registeredDriver != null;
    }

    private static void initStatic() {
        SOQOLObjectDataUtils.init();

        SOQOLObjectDataConverter.init();

        SOQOLObjectDataGetter.init();

        SOQOLObjectDataSetter.init();
    }

    private static void loadSettings() {
        SOQOLLogging.loadSetting();

        SOQOLDriverParams.loadSettings();
    }

    @Override
    public Connection connect(String url, Properties properties) throws SQLException {
        // Returns null for a URL it does not accept, as the java.sql.Driver contract expects, so
        // DriverManager can try other drivers.
        if (acceptsURL(url)) {            
            URLParser.ConnectInfo connInfo = URLParser.getConnectInfo(url, properties);
            // Each call creates a separate connection, all built on the one JDBCLibHolder
            // instance.
            return new SOQOLConnectionImpl(JDBCLibHolder.getInstance(), connInfo);
        }
        return null;
    }

    @Override
    public boolean acceptsURL(String url) throws SQLException {
        return URLParser.checkUrl(url);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties properties) throws SQLException {
        // Parses the URL without calling acceptsURL first.
        URLParser.ConnectInfo connInfo = URLParser.getConnectInfo(url, properties);
        return connInfo.getDriverPropertyInfo();
    }

    @Override
    public int getMajorVersion() {
        return SOQOLDriverParams.getDriverMajorVersion();
    }

    @Override
    public int getMinorVersion() {
        return SOQOLDriverParams.getDriverMinorVersion();
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() {
        // The same root logger that reports registration errors.
        return LOGGER;
    }
}

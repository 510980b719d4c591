/*
 * Turns a SoQoL JDBC URL into Properties and rebuilds connection strings from them. getConnectInfo
 * strips the URL prefix, parseUrl splits the rest with a regex into protocol, user and password,
 * host, port, database and query parameters, URL-decoding each, and then any caller-supplied
 * properties overwrite parsed values of the same name. ConnectInfo keeps a private copy and
 * composes either a full jdbc URL carrying every non-reserved parameter or a connection string
 * that adds the credentials but only the allowed parameters. The nested enum reports the six
 * reserved keys as DriverPropertyInfo entries.
 */
package ru.melrotec.soqol.jdbc.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.DriverPropertyInfo;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.melrotec.soqol.jdbc.utils.logging.SOQOLLogging;

public abstract class URLParser {

    private static final String SOQOL_URL_ENCODING = "UTF-8";

    private static final String SOQOL_PREFIX = "jdbc:soqol:";

    private static final String SOQOL_HOST = "host";
    private static final String SOQOL_PORT = "port";
    private static final String SOQOL_PROTOCOL = "protocol";
    private static final String SOQOL_DATABASE = "database";
    private static final String SOQOL_USER = "user";
    private static final String SOQOL_PASSWORD = "password";

    // Other parameters
    private static final String SOQOL_AUXPARAMS = "auxparams";

    // Allowed parameters
    private static final String SOQOL_SERVICE = "service";
    public static final String SOQOL_STMT_CACHE_THRESHOLD = "stmtCacheThreshold";
    public static final String SOQOL_STMT_CACHE_SIZE = "stmtCacheSize";
    public static final String SOQOL_CONN_CHARSET = "charset";

    private static final String URL_PATTERN = "((?<protocol>.+)?\\:\\/\\/)?((?<userpassword>.+)?\\@)?(?<hostport>[^\\?\\@]+)?(\\?(?<auxparams>.+))?";
    /**
     * Skips leading '&' characters, takes the name up to '&' or '=', and the value after '=' up to
     * the next '&'. For "a=1&&b" it yields ("a", "1") and then ("b", null); an empty match at the
     * end gives an empty name, which parseUrl ignores.
     */
    private static final String PARAM_PATTERN = "&*([^&=]*)(=([^&]*+)){0,1}";

    /**
     * Keys produced by the URL structure itself; composeConnectionString writes them in their own
     * positions and never as query parameters. ALLOWED_PARAMS lists the only other keys copied
     * into the connection string form.
     */
    private static Set<String> RESERVED_PARAMS = new HashSet<>(Arrays.asList(SOQOL_PROTOCOL, SOQOL_HOST, SOQOL_AUXPARAMS, SOQOL_PORT, SOQOL_USER, SOQOL_PASSWORD, SOQOL_DATABASE));
    private static Set<String> ALLOWED_PARAMS = new HashSet<>(Arrays.asList(SOQOL_SERVICE, SOQOL_CONN_CHARSET));

    public static URLParser.ConnectInfo getConnectInfo(String url, Properties p) {
        String connUrl = (url != null ? url.replaceAll("jdbc:soqol://", "").replaceAll(SOQOL_PREFIX, "") : null);

        Properties properties = parseUrl(connUrl);
        // Caller properties are applied after parsing, so a "user" entry there replaces the user
        // taken from the URL.
        if (properties != null && connUrl != null) {
            Enumeration<String> pNames = p != null ? (Enumeration<String>) p.propertyNames() : null;
            while (pNames != null && pNames.hasMoreElements()) {
                String name  = pNames.nextElement();
                String value = p.getProperty(name);
                properties.setProperty(name, value);
            }
        }
        // The original url, prefix included, is kept as the source URL, not the stripped one.
        return new ConnectInfo(url, properties);
    }

    /**
     * Only the case-sensitive prefix is checked; the rest of the URL is not validated.
     */
    public static boolean checkUrl(String url) {
        if (url == null) {
            SOQOLLogging.warning("JDBC URL string is null");
            return false;
        } else if (!url.startsWith(SOQOL_PREFIX)) {
            SOQOLLogging.log(Level.WARNING, "JDBC URL must start with {0} but was: {1}", SOQOL_PREFIX, url);
            return false;
        } else {
            return true;
        }
    }

    private static Properties parseUrl(String url) {
        Properties properties = null;

        try {
            // DOTALL lets '.' match line breaks, so a URL containing newlines is still parsed as a
            // whole.
            Pattern p = Pattern.compile(URL_PATTERN, Pattern.MULTILINE | Pattern.DOTALL);
            Matcher m = p.matcher(url);

            if (m.find()) {
                properties = new Properties();
                String protocol = decode(m.group("protocol"));
                String sTmp = m.group("hostport");
                // Splitting on the first ':' then on the first '/' handles both layouts:
                // "db1/sales" gives host db1 and database sales, while "db1:5000/sales" gives host
                // db1, port 5000 and database sales, the database from the port part winning.
                String[] host_port = sTmp != null ? sTmp.split(":", 2) : null;
                sTmp = host_port != null && host_port.length > 0 ? host_port[0] : null;
                String[] host_database = sTmp != null ? sTmp.split("/", 2) : null;
                String host = decode(host_database != null && host_database.length > 0 ? host_database[0] : null);
                String database = decode(host_database != null && host_database.length > 1 ? host_database[1] : null);

                sTmp = host_port != null && host_port.length > 1 ? host_port[1] : null;
                String[] port_database = sTmp != null ? sTmp.split("/",2) : null;
                String port = decode(port_database != null && port_database.length > 0 ? port_database[0] : null);
                if (port_database != null && port_database.length > 1) {
                    database = decode(port_database[1]);
                }

                sTmp = m.group("userpassword");
                // Only the first ':' separates user from password, so a password may contain ':';
                // encoded characters such as %3A are decoded after the split and do not act as
                // separators.
                String[] user_password = sTmp != null ? sTmp.split(":", 2) : null;
                String user = decode(user_password != null && user_password.length > 0 ? user_password[0] : null);
                String password = decode(user_password != null && user_password.length > 1 ? user_password[1] : null);

                String params = m.group(SOQOL_AUXPARAMS);

                // set properties
                if (host != null && !host.isEmpty()) properties.setProperty(SOQOL_HOST, host);
                if (protocol != null && !protocol.isEmpty()) properties.setProperty(SOQOL_PROTOCOL, protocol);
                if (user != null && !user.isEmpty()) properties.setProperty(SOQOL_USER, user);
                if (password != null && !password.isEmpty()) properties.setProperty(SOQOL_PASSWORD, password);
                if (port != null && !port.isEmpty()) properties.setProperty(SOQOL_PORT, port);
                if (database != null && !database.isEmpty()) properties.setProperty(SOQOL_DATABASE, database);

                // parse params
                if (params != null && !params.isEmpty()) {
                    Pattern p1 = Pattern.compile(PARAM_PATTERN, Pattern.MULTILINE | Pattern.DOTALL);
                    Matcher m1 = p1.matcher(params);

                    while (m1.find()) {
                        String paramName = decode(m1.group(1));
                        String paramValue = decode(m1.group(3));
                        if (paramName != null && !paramName.isEmpty()) {
                            // A name without '=' is stored with an empty value, and a repeated
                            // name keeps its last value. Because parameters are set after the
                            // components above, "?host=x" overrides the host from the URL body.
                            properties.setProperty(paramName, paramValue != null ? paramValue : "");
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is caught here, including IllegalArgumentException from URLDecoder on
            // a malformed escape such as "%zz"; properties filled before the failure are still
            // returned.
            SOQOLLogging.log(Level.SEVERE, "Parsing url error", e);
        }

        return properties;
    }

    /**
     * Null passes through as null; URLDecoder also turns '+' into a space.
     */
    private static String decode(String value) {
        String retValue = null;
        if (value != null) {
            try {
                retValue = URLDecoder.decode(value, SOQOL_URL_ENCODING);
            } catch (UnsupportedEncodingException e) {
                SOQOLLogging.log(Level.SEVERE, "JDBC URL: can't decode value: \"" + value + "\".", e);
                retValue = value;
            }
        }
        return retValue;
    }

    /**
     * URLEncoder turns a space into '+', which decode turns back, and leaves letters, digits, '-'
     * and '.' unchanged.
     */
    private static String encode(String value) {
        String retValue = null;
        if (value != null) {
            try {
                retValue = URLEncoder.encode(value, SOQOL_URL_ENCODING);
            } catch (UnsupportedEncodingException e) {
                SOQOLLogging.log(Level.SEVERE, "JDBC URL: can't encode value: \"" + value + "\".", e);
                retValue = value;
            }
        }
        return retValue;
    }

    public static class ConnectInfo {
        private final String srcUrl;
        private final Properties properties;

        /**
         * The copy is taken so later changes to the caller's Properties do not alter this object;
         * getSourceProperties hands out yet another copy for the same reason.
         */
        private ConnectInfo(String srcUrl, Properties properties) {
            this.srcUrl = srcUrl;
            this.properties = copyProperties(properties);
        }

        public Properties getSourceProperties() {
            return copyProperties(properties);
        }
        public String getSourceUrl() {
            return srcUrl;
        }
        public String getConnectionString() {
            return composeConnectionString(true);
        }
        public String getConnectionUrl() {
            return composeConnectionString(false);
        }
        public String getUserName() {
            return properties != null ? properties.getProperty(SOQOL_USER) : null;
        }
        public String getPassword() {
            return properties != null ? properties.getProperty(SOQOL_PASSWORD) : null;
        }
        public String getProperty(String name) {
            return properties != null ? properties.getProperty(name) : null;
        }
        public DriverPropertyInfo[] getDriverPropertyInfo() {
            return composeDriverPropertyInfo();
        }

        private String composeConnectionString(boolean toConnect) {
            String connStr = "";

            String value = encode(properties.getProperty(SOQOL_PROTOCOL));
            connStr += (value != null && !value.isEmpty() ? value+"://" : "");

            if (toConnect) {
                String user = encode(properties.getProperty(SOQOL_USER));
                connStr += (user != null && !user.isEmpty() ? user : "");
                value = encode(properties.getProperty(SOQOL_PASSWORD));
                connStr += (value != null && !value.isEmpty() ? ":"+value : "");
                // '@' is emitted when either credential is non-empty, so a password alone produces
                // ":pw@".
                connStr += ((value != null && !value.isEmpty())|| (user != null && !user.isEmpty()) ? "@" : "");
            }

            value = encode(properties.getProperty(SOQOL_HOST));
            connStr += (value != null && !value.isEmpty() ? value : "");
            value = encode(properties.getProperty(SOQOL_PORT));
            connStr += (value != null && !value.isEmpty() ? ":"+value : "");

            value = encode(properties.getProperty(SOQOL_DATABASE));
            connStr += (value != null && !value.isEmpty() ? "/"+value : "");

            Enumeration<String> pNames = (Enumeration<String>) properties.propertyNames();

            while (pNames.hasMoreElements()) {
                // Names are encoded before the reserved check; the reserved names contain only
                // letters, so encoding leaves them comparable.
                String name = encode(pNames.nextElement());
                if (!RESERVED_PARAMS.contains(name)) {
                    if (!toConnect || ALLOWED_PARAMS.contains(name)) {
                        value = encode(properties.getProperty(name));
                        // Because all earlier parts are encoded, any literal '?' in them became
                        // %3F, so the first parameter gets '?' and the rest '&'.
                        connStr += (connStr.contains("?") ? "&" : "?") + name + ((value != null && !value.isEmpty() ? "="+value : ""));
                    }
                }
            }

            // Only the URL form gets the "jdbc:soqol:" prefix, which getConnectInfo strips again,
            // so its output can be parsed back.
            return (toConnect ? "" : SOQOL_PREFIX)+connStr;
        }
        /**
         * Returns one entry per enum constant in declaration order, six in all, each carrying its
         * current value or null.
         */
        private DriverPropertyInfo[] composeDriverPropertyInfo() {
            DriverPropertyInfo[] driverPropertyInfos = new DriverPropertyInfo[SOQOLDriverPropertyInfo.values().length];
            for (int i = 0; i < driverPropertyInfos.length; i++) {
                driverPropertyInfos[i] = SOQOLDriverPropertyInfo.values()[i].getDriverPropertyInfo(properties);
            }
            return driverPropertyInfos;
        }

        private Properties copyProperties(Properties properties) {
            Properties copy = new Properties();
            Enumeration<String> pNames = properties != null ? (Enumeration<String>) properties.propertyNames() : null;
            while (pNames != null && pNames.hasMoreElements()) {
                String name  = pNames.nextElement();
                String value = properties.getProperty(name);
                copy.setProperty(name, value);
            }
            return copy;
        }
    }

    private enum SOQOLDriverPropertyInfo {
        SOQOL_PROTOCOL  (URLParser.SOQOL_PROTOCOL, "Protocol", false, new String[] { "soqol" }),
        SOQOL_HOST      (URLParser.SOQOL_HOST, "Host", false, null),
        SOQOL_PORT      (URLParser.SOQOL_PORT, "Port", false, null),
        SOQOL_DATABASE  (URLParser.SOQOL_DATABASE, "Database", false, null),
        SOQOL_USER      (URLParser.SOQOL_USER, "User Name", false, null),
        SOQOL_PASSWORD  (URLParser.SOQOL_PASSWORD, "User Password", false, null);

        private final String     name;
        private final String     description;
        private final String[]   choices;
        private final boolean    required;

        SOQOLDriverPropertyInfo (String name, String description, boolean required, String[] choices) {
            this.name = name;
            this.description = description;
            this.required = required;
            this.choices = choices;
        }
        public DriverPropertyInfo getDriverPropertyInfo(Properties properties) {
            // The anonymous subclass only overrides toString, quoting each field and printing a
            // null value or description as an empty string.
            DriverPropertyInfo driverPropertyInfo = new DriverPropertyInfo(name, getPropertyValue(properties)) {
                @Override
                public String toString() {
                    String sChoices = "";
                    if (choices != null) {
                        for (String s : choices) sChoices += (sChoices.isEmpty() ? "" : ", ") + "\"" + (s != null ? s : "") + "\"";
                    }
                    return "{name=\"" + name + "\", value=\"" + (value != null ? value : "") + "\", description=\"" + (description != null ? description : "") + "\", required=\"" + required + "\", choices=[" + sChoices + "]}";
                }
            };
            // The public fields are set after construction; the enum's own choices array is
            // assigned, so every entry for protocol refers to the same array.
            driverPropertyInfo.description = description;
            driverPropertyInfo.required = required;
            driverPropertyInfo.choices = choices;
            return driverPropertyInfo;
        }

        private String getPropertyValue(Properties properties) {
            return properties != null ? properties.getProperty(name) : null;
        }
    }

}

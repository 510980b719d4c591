package ru.melrotec.soqol.jdbc.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.DriverPropertyInfo;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class URLParserTest {

    @Test
    void splitsUrlPartsAndDecodesThem() {
        URLParser.ConnectInfo info = URLParser.getConnectInfo(
                "jdbc:soqol://us%3Aer:pa:ss%40w@db.host:5000/my+db?stmtCacheSize=10&charset=windows-1251&flag", null);
        Properties p = info.getSourceProperties();
        assertEquals("us:er", info.getUserName());
        assertEquals("pa:ss@w", info.getPassword());
        assertEquals("db.host", p.getProperty("host"));
        assertEquals("5000", p.getProperty("port"));
        assertEquals("my db", p.getProperty("database"));
        assertEquals("10", p.getProperty("stmtCacheSize"));
        assertEquals("windows-1251", p.getProperty("charset"));
        assertEquals("", p.getProperty("flag"));
        // After a port, the database is decoded once, as before one.
        assertEquals("db+x%y", URLParser.getConnectInfo("jdbc:soqol://srv:1/db%2Bx%25y", null).getProperty("database"));
    }

    @Test
    void databaseWithoutPortAndCallerPropertiesOverrideUrl() {
        Properties caller = new Properties();
        caller.setProperty("user", "other");
        URLParser.ConnectInfo info = URLParser.getConnectInfo("jdbc:soqol://u@srv/db", caller);
        assertEquals("srv", info.getProperty("host"));
        assertNull(info.getProperty("port"));
        assertEquals("db", info.getProperty("database"));
        assertEquals("other", info.getUserName());
    }

    @Test
    void composesConnectionStringWithCredentialsAndUrlWithout() {
        URLParser.ConnectInfo info = URLParser.getConnectInfo(
                "jdbc:soqol://user:p%40ss@localhost:55432/soqol?charset=UTF-8&stmtCacheSize=10", null);
        // Only the allowed parameters reach the native connection string, encoded.
        assertEquals("user:p%40ss@localhost:55432/soqol?charset=UTF-8", info.getConnectionString());
        String url = info.getConnectionUrl();
        assertTrue(url.startsWith("jdbc:soqol:localhost:55432/soqol?"), url);
        assertFalse(url.contains("user"), url);
        assertTrue(url.contains("charset=UTF-8") && url.contains("stmtCacheSize=10"), url);
    }

    @Test
    void checksPrefixAndListsPropertyInfo() {
        assertTrue(URLParser.checkUrl("jdbc:soqol://h/db"));
        assertFalse(URLParser.checkUrl("jdbc:other://h/db"));
        assertFalse(URLParser.checkUrl(null));

        DriverPropertyInfo[] infos = URLParser.getConnectInfo("jdbc:soqol://u:p@h:1/d", null).getDriverPropertyInfo();
        assertArrayEquals(new String[] {"protocol", "host", "port", "database", "user", "password"},
                Arrays.stream(infos).map(i -> i.name).toArray());
        assertArrayEquals(new String[] {null, "h", "1", "d", "u", "p"},
                Arrays.stream(infos).map(i -> i.value).toArray());
    }
}

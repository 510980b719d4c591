package ru.melrotec.soqol.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class DriverTest {

    @Test
    void loadsTheLibraryAndAcceptsOnlyItsUrls() throws SQLException {
        java.sql.Driver driver = DriverManager.getDriver(DriverTestSupport.url());
        assertInstanceOf(Driver.class, driver);
        assertTrue(driver.acceptsURL("jdbc:soqol://h/db"));
        assertFalse(driver.acceptsURL("jdbc:postgresql://h/db"));
        assertNull(driver.connect("jdbc:postgresql://h/db", new Properties()));
        assertEquals(1, driver.getMajorVersion());

        DriverPropertyInfo[] info = driver.getPropertyInfo("jdbc:soqol://u:p@srv:7/db", new Properties());
        assertEquals("host", info[1].name);
        assertEquals("srv", info[1].value);
        assertEquals("7", info[2].value);
    }

    @Test
    void wrongPasswordCarriesTheServerText() {
        String url = DriverTestSupport.url().replace("soqol:soqol@", "soqol:wrong@");
        SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url));
        assertTrue(e.getMessage().startsWith("Connection open failed."), e.getMessage());
        assertTrue(e.getMessage().contains("password authentication failed"), e.getMessage());
    }
}

package ru.melrotec.soqol.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Connects the tests to the stand-in server that the README's test command starts. The URL comes
 * from -Dsoqol.test.url, else from SOQOL_PORT (default 55432).
 */
public final class DriverTestSupport {

    private DriverTestSupport() {
    }

    public static String url() {
        String port = System.getenv("SOQOL_PORT") != null ? System.getenv("SOQOL_PORT") : "55432";
        return System.getProperty("soqol.test.url", "jdbc:soqol://soqol:soqol@localhost:" + port + "/soqol");
    }

    public static Connection connect() throws SQLException {
        return DriverManager.getConnection(url());
    }

    /** Runs each statement on a fresh connection, for table set-up. */
    public static void execute(String... sqls) throws SQLException {
        try (Connection conn = connect(); Statement stmt = conn.createStatement()) {
            for (String sql : sqls) {
                stmt.execute(sql);
            }
        }
    }
}

package ru.melrotec.soqol.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import ru.melrotec.soqol.jdbc.api.SOQOLConnection;

class ConnectionTest {

    private static long backendPid(Connection conn) throws SQLException {
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("select pg_backend_pid()")) {
            rs.next();
            return rs.getLong(1);
        }
    }

    @Test
    void sessionIdValidityAndCloseOfChildren() throws SQLException {
        Connection conn = DriverTestSupport.connect();
        assertEquals(backendPid(conn), conn.unwrap(SOQOLConnection.class).getSessionId());
        assertTrue(conn.isValid(0));

        Statement stmt = conn.createStatement();
        ResultSet rs = stmt.executeQuery("select 1");
        conn.close();
        assertTrue(conn.isClosed());
        assertTrue(stmt.isClosed());
        assertTrue(rs.isClosed());
        assertFalse(conn.isValid(0));
        assertEquals(-89989, assertThrows(SQLException.class, conn::createStatement).getErrorCode());
    }

    @Test
    void charsetOfTheServerAndOfTheUrl() throws SQLException {
        String text = "Привет, мир";
        DriverTestSupport.execute("drop table if exists conn_charset", "create table conn_charset(v varchar(40))");
        try (Connection cp1251 = DriverManager.getConnection(DriverTestSupport.url() + "?charset=windows-1251");
             Statement stmt = cp1251.createStatement()) {
            stmt.executeUpdate("insert into conn_charset values ('" + text + "')");
            try (ResultSet rs = stmt.executeQuery("select v, current_setting('client_encoding') from conn_charset")) {
                assertTrue(rs.next());
                assertEquals(text, rs.getString(1));
                assertEquals("WIN1251", rs.getString(2));
            }
        }
        // Without a charset the connection takes the server's, and sees the same text.
        try (Connection utf8 = DriverTestSupport.connect(); Statement stmt = utf8.createStatement();
             ResultSet rs = stmt.executeQuery("select v, current_setting('client_encoding') from conn_charset")) {
            assertTrue(rs.next());
            assertEquals(text, rs.getString(1));
            assertEquals("UTF8", rs.getString(2));
        }
    }

    @Test
    void abortEndsTheSessionWithAndWithoutExecutor() throws Exception {
        Connection plain = DriverTestSupport.connect();
        long pid = backendPid(plain);
        plain.abort(null);
        assertTrue(plain.isClosed());
        assertFalse(sessionAlive(pid));

        Connection viaExecutor = DriverTestSupport.connect();
        pid = backendPid(viaExecutor);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        viaExecutor.abort(executor);
        executor.shutdown();
        assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
        assertTrue(viaExecutor.isClosed());
        assertFalse(sessionAlive(pid));
    }

    @Test
    void lostServerSessionClosesTheConnection() throws SQLException {
        Connection conn = DriverTestSupport.connect();
        long pid = backendPid(conn);
        DriverTestSupport.execute("select pg_terminate_backend(" + pid + ")");
        Statement stmt = conn.createStatement();
        SQLException e = assertThrows(SQLException.class, () -> stmt.executeQuery("select 1"));
        assertEquals(-23038, e.getErrorCode());
        assertTrue(conn.isClosed());
        assertTrue(stmt.isClosed());
    }

    private static boolean sessionAlive(long pid) throws SQLException {
        for (int i = 0; i < 50; i++) {
            try (Connection conn = DriverTestSupport.connect(); Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery("select count(*) from pg_stat_activity where pid = " + pid)) {
                rs.next();
                if (rs.getInt(1) == 0) {
                    return false;
                }
            }
        }
        return true;
    }
}

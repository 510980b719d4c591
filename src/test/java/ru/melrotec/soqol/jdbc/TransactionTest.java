package ru.melrotec.soqol.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Savepoint;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class TransactionTest {

    private static int count(Connection conn, String where) throws SQLException {
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("select count(*) from tx_items where " + where)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void commitRollbackAndSavepoints() throws SQLException {
        DriverTestSupport.execute("drop table if exists tx_items", "create table tx_items(id int)");
        try (Connection conn = DriverTestSupport.connect(); Connection other = DriverTestSupport.connect();
             Statement stmt = conn.createStatement()) {
            assertTrue(conn.getAutoCommit());
            conn.setAutoCommit(false);
            assertFalse(conn.getAutoCommit());

            stmt.executeUpdate("insert into tx_items values (1)");
            assertEquals(0, count(other, "id = 1"));
            conn.commit();
            assertEquals(1, count(other, "id = 1"));

            stmt.executeUpdate("insert into tx_items values (2)");
            conn.rollback();
            assertEquals(0, count(conn, "id = 2"));

            stmt.executeUpdate("insert into tx_items values (3)");
            Savepoint named = conn.setSavepoint("before_four");
            stmt.executeUpdate("insert into tx_items values (4)");
            Savepoint unnamed = conn.setSavepoint();
            stmt.executeUpdate("insert into tx_items values (5)");
            conn.rollback(unnamed);
            conn.releaseSavepoint(named);
            conn.commit();
            assertEquals(2, count(other, "id in (3, 4)"));
            assertEquals(0, count(other, "id = 5"));

            conn.setAutoCommit(true);
            stmt.executeUpdate("insert into tx_items values (6)");
            assertEquals(1, count(other, "id = 6"));
        }
    }

    @Test
    void isolationLevels() throws SQLException {
        try (Connection conn = DriverTestSupport.connect()) {
            for (int level : new int[] {Connection.TRANSACTION_SERIALIZABLE, Connection.TRANSACTION_REPEATABLE_READ,
                    Connection.TRANSACTION_READ_COMMITTED}) {
                conn.setTransactionIsolation(level);
                assertEquals(level, conn.getTransactionIsolation());
            }
            conn.setAutoCommit(false);
            conn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
            assertEquals(Connection.TRANSACTION_SERIALIZABLE, conn.getTransactionIsolation());
            assertThrows(SQLFeatureNotSupportedException.class,
                    () -> conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED));
        }
    }

    @Test
    void catalogSchemaAndMetaData() throws SQLException {
        try (Connection conn = DriverTestSupport.connect()) {
            assertEquals("soqol", conn.getCatalog());
            assertEquals("public", conn.getSchema());
            DatabaseMetaData md = conn.getMetaData();
            assertEquals(conn, md.getConnection());
            assertEquals("soqol", md.getUserName());
            assertTrue(md.getURL().startsWith("jdbc:soqol:localhost:"), md.getURL());
            assertEquals("SoQoL Database", md.getDatabaseProductName());
            assertEquals("SoQoL JDBC Driver", md.getDriverName());
            assertEquals("1.0", md.getDriverVersion());
            assertEquals("concat,lcase,locate,replace,ucase", md.getStringFunctions());
            assertTrue(md.supportsTransactionIsolationLevel(Connection.TRANSACTION_REPEATABLE_READ));
            assertFalse(md.supportsTransactionIsolationLevel(Connection.TRANSACTION_NONE));
            assertTrue(md.supportsResultSetConcurrency(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY));
            assertFalse(md.supportsResultSetType(ResultSet.TYPE_SCROLL_INSENSITIVE));
            assertTrue(md.supportsSavepoints() && md.supportsBatchUpdates());
            assertFalse(md.supportsGetGeneratedKeys());
            try (ResultSet rs = md.getClientInfoProperties()) {
                assertTrue(rs.next());
                assertEquals("client_charset", rs.getString("NAME"));
                assertEquals(256, rs.getInt("MAX_LEN"));
            }
            SQLFeatureNotSupportedException e = assertThrows(SQLFeatureNotSupportedException.class,
                    () -> md.getTables(null, null, "%", null));
            assertEquals("SOQOLDatabaseMetaDataImpl::getTables: not supported", e.getMessage());
            assertEquals("HYC00", e.getSQLState());
        }
    }
}

package ru.melrotec.soqol.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class StatementTest {

    @Test
    void updateCountsQueriesAndResults() throws SQLException {
        try (Connection conn = DriverTestSupport.connect(); Statement stmt = conn.createStatement()) {
            stmt.executeUpdate("drop table if exists stmt_basic");
            assertEquals(0, stmt.executeUpdate("create table stmt_basic(id int, name varchar(10))"));
            assertEquals(3, stmt.executeUpdate("insert into stmt_basic values (1, 'a'), (2, 'b'), (3, 'c')"));
            assertEquals(2, stmt.executeUpdate("update stmt_basic set name = 'x' where id > 1"));

            try (ResultSet rs = stmt.executeQuery("select id, name from stmt_basic order by id")) {
                assertTrue(rs.next());
                assertEquals("a", rs.getString(2));
            }

            assertTrue(stmt.execute("select count(*) from stmt_basic"));
            assertEquals(-1, stmt.getUpdateCount());
            ResultSet rs = stmt.getResultSet();
            assertTrue(rs.next());
            assertEquals(3, rs.getInt(1));
            assertFalse(stmt.getMoreResults());
            assertTrue(rs.isClosed());
            assertEquals(-1, stmt.getUpdateCount());

            assertFalse(stmt.execute("delete from stmt_basic where id = 3"));
            assertNull(stmt.getResultSet());
            assertEquals(1, stmt.getUpdateCount());

            stmt.setMaxRows(1);
            try (ResultSet limited = stmt.executeQuery("select id from stmt_basic")) {
                assertTrue(limited.next());
                assertFalse(limited.next());
            }
        }
    }

    @Test
    void errorsKeepTheStatementUsable() throws SQLException {
        try (Connection conn = DriverTestSupport.connect(); Statement stmt = conn.createStatement()) {
            SQLException bad = assertThrows(SQLException.class, () -> stmt.executeQuery("selec 1"));
            assertTrue(bad.getMessage().contains("syntax error at or near \"selec\""), bad.getMessage());
            try (ResultSet rs = stmt.executeQuery("select 2")) {
                assertTrue(rs.next());
                assertEquals(2, rs.getInt(1));
            }
            stmt.executeUpdate("create temporary table stmt_tmp(id int)");
            assertEquals(-89986, assertThrows(SQLException.class,
                    () -> stmt.executeQuery("insert into stmt_tmp values (1)")).getErrorCode());
        }
    }

    @Test
    void batchCountsAndFailures() throws SQLException {
        try (Connection conn = DriverTestSupport.connect(); Statement stmt = conn.createStatement()) {
            stmt.executeUpdate("create temporary table stmt_batch(id int primary key)");
            stmt.addBatch("insert into stmt_batch values (1)");
            stmt.addBatch("insert into stmt_batch values (2), (3)");
            stmt.addBatch("update stmt_batch set id = id + 10");
            assertArrayEquals(new int[] {1, 2, 3}, stmt.executeBatch());

            stmt.addBatch("insert into stmt_batch values (20)");
            stmt.addBatch("insert into stmt_batch values (11)");
            stmt.addBatch("insert into stmt_batch values (21)");
            BatchUpdateException e = assertThrows(BatchUpdateException.class, stmt::executeBatch);
            assertArrayEquals(new int[] {1, Statement.EXECUTE_FAILED, 1}, e.getUpdateCounts());
            assertTrue(e.getMessage().contains("tag:2") && e.getMessage().contains("duplicate key"), e.getMessage());
            // The failed batch is cleared.
            assertArrayEquals(new int[0], stmt.executeBatch());
        }
    }
}

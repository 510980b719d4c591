package ru.melrotec.soqol.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.jupiter.api.Test;

class RowIdEscapeTest {

    @Test
    void rowIdFindsItsRowAgain() throws SQLException {
        DriverTestSupport.execute("drop table if exists rowid_values", "create table rowid_values(id int)",
                "insert into rowid_values select generate_series(1, 5)");
        try (Connection conn = DriverTestSupport.connect(); Statement stmt = conn.createStatement();
             PreparedStatement ps = conn.prepareStatement("select id from rowid_values where ctid = ?")) {
            RowId rowId;
            try (ResultSet rs = stmt.executeQuery("select ctid, id from rowid_values where id = 4")) {
                assertTrue(rs.next());
                rowId = rs.getRowId(1);
                assertEquals(rowId, rs.getObject(1));
            }
            ps.setRowId(1, rowId);
            try (ResultSet rs = ps.executeQuery()) {
                assertTrue(rs.next());
                assertEquals(4, rs.getInt(1));
                assertFalse(rs.next());
            }
        }
    }

    @Test
    void escapeSyntaxRunsOnTheServer() throws SQLException {
        DriverTestSupport.execute("drop table if exists esc_a", "create table esc_a(id int)", "insert into esc_a values (1), (2)",
                "drop table if exists esc_b", "create table esc_b(id int, v varchar(5))", "insert into esc_b values (1, 'x')",
                "create or replace procedure esc_proc(a int, inout b int) language plpgsql as $$ begin b := a + b; end $$");
        String sql = "select {fn ucase('abc')}, {fn ifnull(b.v, 'none')}, {d '2024-01-02'}, {ts '2024-01-02 03:04:05'}"
                + " from {oj esc_a a left outer join esc_b b on a.id = b.id} order by a.id";
        try (Connection conn = DriverTestSupport.connect(); Statement stmt = conn.createStatement()) {
            assertEquals("select UPPER('abc'), COALESCE(b.v, 'none'), cast('2024-01-02' as date), cast('2024-01-02 03:04:05' as timestamp)"
                    + " from esc_a a left outer join esc_b b on a.id = b.id order by a.id", conn.nativeSQL(sql));
            try (ResultSet rs = stmt.executeQuery(sql)) {
                assertTrue(rs.next());
                assertEquals("ABC", rs.getString(1));
                assertEquals("x", rs.getString(2));
                assertEquals(Date.valueOf("2024-01-02"), rs.getDate(3));
                assertEquals(Timestamp.valueOf("2024-01-02 03:04:05"), rs.getTimestamp(4));
                assertTrue(rs.next());
                assertEquals("none", rs.getString(2));
            }
            try (CallableStatement call = conn.prepareCall("{call esc_proc(?, ?)}")) {
                call.setInt(1, 2);
                call.setInt(2, 3);
                call.registerOutParameter(2, Types.INTEGER);
                call.execute();
                assertEquals(5, call.getInt(2));
            }
            stmt.setEscapeProcessing(false);
            SQLException e = assertThrows(SQLException.class, () -> stmt.executeQuery("select {fn ucase('abc')}"));
            assertTrue(e.getMessage().contains("syntax error at or near \"{\""), e.getMessage());
        }
    }
}

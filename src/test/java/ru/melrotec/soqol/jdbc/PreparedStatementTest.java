package ru.melrotec.soqol.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.junit.jupiter.api.Test;

class PreparedStatementTest {

    private static final String INSERT = "insert into ps_values(s, i, l, f, d, n, b, v) values (?, ?, ?, ?, ?, ?, ?, ?)";

    @Test
    void parameterMetaDataSettersAndRerun() throws SQLException {
        DriverTestSupport.execute("drop table if exists ps_values",
                "create table ps_values(s int2, i int4, l int8, f float4, d float8, n numeric(10,2), b bool, v varchar(20))");
        try (Connection conn = DriverTestSupport.connect(); PreparedStatement ps = conn.prepareStatement(INSERT)) {
            ParameterMetaData md = ps.getParameterMetaData();
            assertEquals(8, md.getParameterCount());
            assertEquals(Types.SMALLINT, md.getParameterType(1));
            assertEquals(Types.BIGINT, md.getParameterType(3));
            assertEquals(Types.NUMERIC, md.getParameterType(6));
            assertEquals(Types.BOOLEAN, md.getParameterType(7));
            assertEquals("VARCHAR", md.getParameterTypeName(8));
            assertEquals(ParameterMetaData.parameterModeIn, md.getParameterMode(1));

            ps.setShort(1, (short) 7);
            ps.setInt(2, -123456);
            ps.setLong(3, 1L << 40);
            ps.setFloat(4, 1.5f);
            ps.setDouble(5, 0.1);
            ps.setBigDecimal(6, new BigDecimal("12.34"));
            ps.setBoolean(7, true);
            ps.setString(8, "first");
            assertEquals(1, ps.executeUpdate());

            // Running again with some values changed, one set to NULL and some through setObject.
            ps.setObject(2, 99);
            ps.setObject(6, new BigDecimal("-0.5"));
            ps.setNull(3, Types.BIGINT);
            ps.setObject(8, "second");
            ps.setObject(7, new BigDecimal("0.00"), Types.BOOLEAN);
            assertEquals(1, ps.executeUpdate());

            ps.clearParameters();
            assertEquals(1, ps.executeUpdate());
        }
        try (Connection conn = DriverTestSupport.connect();
             PreparedStatement ps = conn.prepareStatement("select s, i, l, f, d, n, b, v from ps_values where v = ? or v is null order by v")) {
            ps.setString(1, "first");
            try (ResultSet rs = ps.executeQuery()) {
                assertTrue(rs.next());
                assertEquals(7, rs.getShort(1));
                assertEquals(-123456, rs.getInt(2));
                assertEquals(1L << 40, rs.getLong(3));
                assertEquals(1.5f, rs.getFloat(4));
                assertEquals(0.1, rs.getDouble(5));
                assertEquals(new BigDecimal("12.34"), rs.getBigDecimal(6));
                assertTrue(rs.getBoolean(7));
                assertTrue(rs.next());
                assertNull(rs.getString(8));
                assertNull(rs.getObject(2));
            }
            ps.setString(1, "second");
            try (ResultSet rs = ps.executeQuery()) {
                assertTrue(rs.next());
                assertEquals(99, rs.getInt(2));
                assertEquals(0, rs.getLong(3));
                assertTrue(rs.wasNull());
                assertEquals(new BigDecimal("-0.50"), rs.getBigDecimal(6));
                assertFalse(rs.getBoolean(7));
                assertEquals("second", rs.getString(8));
            }
        }
    }

    @Test
    void cachedStatementIsHandedBack() throws SQLException {
        String url = DriverTestSupport.url() + "?stmtCacheThreshold=2&stmtCacheSize=4";
        String sql = "select ?::int + 1";
        try (Connection conn = DriverManager.getConnection(url)) {
            PreparedStatement first = conn.prepareStatement(sql);
            first.close();
            PreparedStatement second = conn.prepareStatement(sql);
            second.close();
            // The SQL has now been asked for often enough: this statement is kept when closed.
            PreparedStatement third = conn.prepareStatement(sql);
            assertNotSame(second, third);
            third.close();
            PreparedStatement fourth = conn.prepareStatement(sql);
            assertSame(third, fourth);
            fourth.setInt(1, 41);
            try (ResultSet rs = fourth.executeQuery()) {
                assertTrue(rs.next());
                assertEquals(42, rs.getInt(1));
            }
            // While it is in use, another request gets a statement of its own.
            PreparedStatement fifth = conn.prepareStatement(sql);
            assertNotSame(fourth, fifth);
            fifth.close();
            fourth.close();
        }
    }

    @Test
    void batchCountsAndFailures() throws SQLException {
        try (Connection conn = DriverTestSupport.connect(); Statement stmt = conn.createStatement()) {
            stmt.executeUpdate("create temporary table ps_batch(id int primary key, v varchar(10))");
            PreparedStatement ps = conn.prepareStatement("insert into ps_batch values (?, ?)");
            for (int i = 1; i <= 3; i++) {
                ps.setInt(1, i);
                ps.setString(2, "v" + i);
                ps.addBatch();
            }
            assertArrayEquals(new int[] {1, 1, 1}, ps.executeBatch());

            ps.setInt(1, 4);
            ps.setString(2, "v4");
            ps.addBatch();
            ps.setInt(1, 1);
            ps.setString(2, "dup");
            ps.addBatch();
            BatchUpdateException e = assertThrows(BatchUpdateException.class, ps::executeBatch);
            assertArrayEquals(new int[] {1, Statement.EXECUTE_FAILED}, e.getUpdateCounts());
            try (ResultSet rs = stmt.executeQuery("select count(*) from ps_batch")) {
                rs.next();
                assertEquals(4, rs.getInt(1));
            }
        }
    }
}

package ru.melrotec.soqol.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.junit.jupiter.api.Test;

class ResultSetTest {

    @Test
    void gettersByIndexAndLabelWithMetaData() throws SQLException {
        try (Connection conn = DriverTestSupport.connect(); Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("select 42 as i, 9000000000::int8 as l, 2.5::float8 as d,"
                     + " 12.345::numeric(8,3) as n, true as b, 'text'::varchar(10) as s, null::int as z")) {
            ResultSetMetaData md = rs.getMetaData();
            assertEquals(7, md.getColumnCount());
            assertEquals("i", md.getColumnName(1));
            assertEquals(Types.INTEGER, md.getColumnType(1));
            assertEquals(Types.BIGINT, md.getColumnType(2));
            assertEquals(Types.NUMERIC, md.getColumnType(4));
            assertEquals(8, md.getPrecision(4));
            assertEquals(3, md.getScale(4));
            assertEquals("BOOLEAN", md.getColumnTypeName(5));
            assertEquals(Types.VARCHAR, md.getColumnType(6));
            assertEquals("java.lang.String", md.getColumnClassName(6));
            assertEquals("java.math.BigDecimal", md.getColumnClassName(4));

            assertTrue(rs.next());
            assertEquals(42, rs.getInt(1));
            assertEquals(42, rs.getInt("I"));
            assertEquals("42", rs.getString("i"));
            assertEquals(9000000000L, rs.getLong("l"));
            assertEquals(2.5, rs.getDouble("d"));
            assertEquals(new BigDecimal("12.345"), rs.getBigDecimal("n"));
            assertTrue(rs.getBoolean("b"));
            assertEquals("text", rs.getString("s"));
            assertEquals(42, rs.getObject(1));
            assertEquals(9000000000L, rs.getObject("l"));
            assertEquals(Boolean.TRUE, rs.getObject("b"));
            assertEquals(new BigDecimal("12.345"), rs.getObject("n"));
            assertFalse(rs.wasNull());
            assertEquals(0, rs.getInt("z"));
            assertTrue(rs.wasNull());
            assertNull(rs.getObject("z"));
            assertEquals(6, rs.findColumn("S"));
            assertFalse(rs.next());
        }
    }

    @Test
    void unknownLabelAndIndexAreRefused() throws SQLException {
        try (Connection conn = DriverTestSupport.connect(); Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("select 1 as a")) {
            assertTrue(rs.next());
            assertEquals(-89897, assertThrows(SQLException.class, () -> rs.getInt("nope")).getErrorCode());
            assertEquals(-89898, assertThrows(SQLException.class, () -> rs.getInt(2)).getErrorCode());
            assertEquals(-89796, assertThrows(SQLException.class, () -> rs.getDate(1)).getErrorCode());
        }
    }
}

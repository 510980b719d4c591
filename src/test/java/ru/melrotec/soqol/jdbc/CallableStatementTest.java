package ru.melrotec.soqol.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.Types;

import org.junit.jupiter.api.Test;

class CallableStatementTest {

    @Test
    void inOutAndInOutParameters() throws SQLException {
        DriverTestSupport.execute("create or replace procedure call_proc(a int, out doubled int, inout label varchar, out ratio numeric)"
                + " language plpgsql as $$ begin doubled := a * 2; label := label || '!'; ratio := null; end $$");
        try (Connection conn = DriverTestSupport.connect();
             CallableStatement call = conn.prepareCall("{call call_proc(?, ?, ?, ?)}")) {
            ParameterMetaData md = call.getParameterMetaData();
            assertEquals(4, md.getParameterCount());
            assertEquals(ParameterMetaData.parameterModeIn, md.getParameterMode(1));
            assertEquals(ParameterMetaData.parameterModeOut, md.getParameterMode(2));
            assertEquals(ParameterMetaData.parameterModeInOut, md.getParameterMode(3));
            assertEquals(Types.INTEGER, md.getParameterType(2));

            call.registerOutParameter(2, Types.INTEGER);
            call.registerOutParameter(3, Types.VARCHAR);
            call.registerOutParameter(4, Types.NUMERIC);
            call.setInt(1, 21);
            call.setString(3, "hi");
            call.execute();

            assertEquals(42, call.getInt(2));
            assertFalse(call.wasNull());
            assertEquals(42, call.getObject(2));
            assertEquals("hi!", call.getString(3));
            assertNull(call.getBigDecimal(4));
            assertTrue(call.wasNull());

            call.setInt(1, 5);
            call.setString(3, "again");
            call.execute();
            assertEquals(10L, call.getLong(2));
            assertEquals("again!", call.getObject(3));

            assertEquals(-89899, assertThrows(SQLException.class, () -> call.getInt(5)).getErrorCode());
            assertThrows(SQLException.class, () -> call.getString(1));
        }
    }
}

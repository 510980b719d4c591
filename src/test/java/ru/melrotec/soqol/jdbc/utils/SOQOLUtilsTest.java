package ru.melrotec.soqol.jdbc.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import ru.melrotec.soqol.jdbc.utils.SOQOLConstants.SOQOLCType;

class SOQOLUtilsTest {

    @Test
    void numbersAreLittleEndian() throws SQLException {
        assertArrayEquals(new byte[] {1, 2, 0, 0}, SOQOLUtils.setRawInt(0x0201));
        assertArrayEquals(new byte[] {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff},
                SOQOLUtils.setRawLong(-1L));
        assertEquals(-7, SOQOLUtils.rawInt(SOQOLUtils.setRawInt(-7), SOQOLCType.VC_INT));
        assertEquals(1L << 40, SOQOLUtils.rawLong(SOQOLUtils.setRawLong(1L << 40), SOQOLCType.VC_INT64));
        assertEquals(0.1, SOQOLUtils.rawDouble(SOQOLUtils.setRawDouble(0.1), SOQOLCType.VC_DOUBLE));
        assertEquals(2.5f, SOQOLUtils.rawFloat(SOQOLUtils.setRawFloat(2.5f), SOQOLCType.VC_FLOAT));
        // A buffer of the wrong length is a conversion error, not a misread value.
        SQLException e = assertThrows(SQLException.class, () -> SOQOLUtils.rawInt(new byte[8], SOQOLCType.VC_INT));
        assertEquals(-89796, e.getErrorCode());
    }

    @Test
    void timestampLayoutWithBcYearRoundTrips() throws SQLException {
        TimeZone utc = TimeZone.getTimeZone("UTC");
        GregorianCalendar cal = new GregorianCalendar(utc);
        cal.clear();
        cal.set(Calendar.ERA, GregorianCalendar.BC);
        cal.set(44, Calendar.MARCH, 15, 13, 14, 15);
        Timestamp ts = new Timestamp(cal.getTimeInMillis());
        ts.setNanos(123456789);

        byte[] raw = SOQOLUtils.setRawTimestamp(ts, Calendar.getInstance(utc));
        assertEquals(16, raw.length);
        assertEquals((byte) 0xd4, raw[0]);   // -44 as a little-endian short
        assertEquals((byte) 0xff, raw[1]);
        assertArrayEquals(new byte[] {3, 15, 13, 14, 15}, new byte[] {raw[2], raw[3], raw[4], raw[5], raw[6]});
        assertEquals(123456789L * 1_000_000_000L, java.nio.ByteBuffer.wrap(SOQOLUtils.swapData(java.util.Arrays.copyOfRange(raw, 8, 16))).getLong());

        assertEquals(ts, SOQOLUtils.rawTimestamp(raw, Calendar.getInstance(utc), SOQOLCType.VC_TIMESTAMP));
        assertEquals("-0044-03-15 13:14:15.123", SOQOLUtils.rawStringFromTimestamp(raw, SOQOLCType.VC_TIMESTAMP));
    }

    @Test
    void parsesDateTimeText() throws SQLException {
        byte[] ymd = SOQOLUtils.setRawTimestampFromString("2024-01-02 03:04:05.5");
        byte[] dmy = SOQOLUtils.setRawTimestampFromString("02.01.2024 03:04:05.5");
        assertArrayEquals(ymd, dmy);
        assertEquals("2024-01-02 03:04:05.500", SOQOLUtils.rawStringFromTimestamp(ymd, SOQOLCType.VC_TIMESTAMP));
        assertEquals("-0044-03-15 00:00:00", SOQOLUtils.rawStringFromDate(
                SOQOLUtils.setRawDateFromString("0044-03-15 00:00:00 bc"), SOQOLCType.VC_DATE));
        assertEquals("19:30:00", SOQOLUtils.rawStringFromTime(
                SOQOLUtils.setRawTimeFromString("07:30:00 pm"), SOQOLCType.VC_TIME));
        assertEquals("15:04:05", SOQOLUtils.rawStringFromTime(
                SOQOLUtils.setRawTimeFromString("2024-01-02 03:04:05 pm"), SOQOLCType.VC_TIME));
        assertEquals(-89796, assertThrows(SQLException.class, () -> SOQOLUtils.setRawTimestampFromString("not a date")).getErrorCode());
    }
}

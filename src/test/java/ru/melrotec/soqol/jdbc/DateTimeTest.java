package ru.melrotec.soqol.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class DateTimeTest {

    private static final String INSERT = "insert into dt_values values (?, ?, ?, ?, ?)";
    private static final String SELECT = "select d, t, ts, tz, d::text, t::text, ts::text from dt_values where id = ";

    @Test
    void valuesInAndOutWithAndWithoutCalendar() throws SQLException {
        DriverTestSupport.execute("drop table if exists dt_values",
                "create table dt_values(id int, d date, t time, ts timestamp, tz timestamptz)");
        Date date = Date.valueOf("2024-02-29");
        Time time = Time.valueOf("23:59:58");
        Timestamp ts = Timestamp.valueOf("2024-01-02 03:04:05.123456");
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        GregorianCalendar bc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        bc.clear();
        bc.set(Calendar.ERA, GregorianCalendar.BC);
        bc.set(44, Calendar.MARCH, 15);
        Date bcDate = new Date(bc.getTimeInMillis());

        try (Connection conn = DriverTestSupport.connect(); PreparedStatement ps = conn.prepareStatement(INSERT);
             Statement stmt = conn.createStatement()) {
            ps.setInt(1, 1);
            ps.setDate(2, date);
            ps.setTime(3, time);
            ps.setTimestamp(4, ts);
            ps.setTimestamp(5, ts);
            ps.executeUpdate();

            ps.setInt(1, 2);
            ps.setDate(2, bcDate, utc);
            ps.setTime(3, time, utc);
            ps.setTimestamp(4, ts, utc);
            ps.setTimestamp(5, ts, utc);
            ps.executeUpdate();

            ps.setInt(1, 3);
            ps.setString(2, "2024-03-01 00:00:00");
            ps.setString(3, "07:08:09");
            ps.setString(4, "2024-03-01 10:11:12.5");
            ps.setString(5, "2024-03-01 10:11:12.5");
            ps.executeUpdate();

            try (ResultSet rs = stmt.executeQuery(SELECT + 1)) {
                assertTrue(rs.next());
                assertEquals(date, rs.getDate(1));
                assertEquals(time.toString(), rs.getTime(2).toString());
                assertEquals(ts, rs.getTimestamp(3));
                assertEquals(ts, rs.getTimestamp(4));
                assertEquals("2024-02-29", rs.getString(5));
                assertEquals("2024-01-02 03:04:05.123456", rs.getString(7));
                assertEquals("2024-02-29 00:00:00", rs.getString(1));
                assertEquals("2024-01-02 03:04:05.123", rs.getString(3));
            }
            try (ResultSet rs = stmt.executeQuery(SELECT + 2)) {
                assertTrue(rs.next());
                assertEquals(bcDate, rs.getDate(1, utc));
                assertEquals("0044-03-15 BC", rs.getString(5));
                assertEquals(ts, rs.getTimestamp(3, utc));
                assertEquals(ts, rs.getTimestamp(4, utc));
                // The server holds the wall-clock time of the calendar's zone.
                SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                assertEquals(utcFormat.format(ts) + ".123456", rs.getString(7));
            }
            try (ResultSet rs = stmt.executeQuery(SELECT + 3)) {
                assertTrue(rs.next());
                assertEquals("2024-03-01", rs.getString(5));
                assertEquals("07:08:09", rs.getString(6));
                assertEquals("2024-03-01 10:11:12.5", rs.getString(7));
                assertEquals(Timestamp.valueOf("2024-03-01 10:11:12.5"), rs.getTimestamp(4));
            }
        }
    }
}

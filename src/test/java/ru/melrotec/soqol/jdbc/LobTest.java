package ru.melrotec.soqol.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Random;

import org.junit.jupiter.api.Test;

class LobTest {

    /** Several LOB buffers long, with multi-byte characters across the block borders. */
    private static final String TEXT;
    private static final byte[] BYTES = new byte[3 * 4096 + 123];

    static {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; sb.length() < 3 * 4096 + 77; i++) {
            sb.append("строка ").append(i).append(' ');
        }
        TEXT = sb.toString();
        new Random(7).nextBytes(BYTES);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1000];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static String readAll(Reader in) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[1000];
        for (int n; (n = in.read(buf)) > 0; ) {
            sb.append(buf, 0, n);
        }
        return sb.toString();
    }

    @Test
    void parametersAndColumnsInBlocks() throws Exception {
        DriverTestSupport.execute("drop table if exists lob_values", "create table lob_values(id int, t text, b bytea)");
        try (Connection conn = DriverTestSupport.connect();
             PreparedStatement ins = conn.prepareStatement("insert into lob_values values (?, ?, ?)")) {
            ins.setInt(1, 1);
            ins.setString(2, TEXT);
            ins.setBytes(3, BYTES);
            ins.executeUpdate();
            ins.setInt(1, 2);
            ins.setCharacterStream(2, new StringReader(TEXT));
            ins.setBinaryStream(3, new ByteArrayInputStream(BYTES));
            ins.executeUpdate();
            ins.setInt(1, 3);
            ins.setCharacterStream(2, new StringReader(TEXT), 5000L);
            ins.setBinaryStream(3, new ByteArrayInputStream(BYTES), 5000L);
            ins.executeUpdate();
            ins.setInt(1, 4);
            ins.setString(2, "");
            ins.setBytes(3, new byte[0]);
            ins.executeUpdate();
            ins.setInt(1, 5);
            ins.setString(2, null);
            ins.setBytes(3, null);
            ins.executeUpdate();

            try (PreparedStatement sel = conn.prepareStatement("select t, b, length(t), length(b) from lob_values order by id");
                 ResultSet rs = sel.executeQuery()) {
                assertTrue(rs.next());
                assertEquals(TEXT, rs.getString(1));
                assertEquals(TEXT, rs.getString(1));   // the same value again, from its start
                assertArrayEquals(BYTES, rs.getBytes(2));
                assertArrayEquals(BYTES, rs.getBytes(2));
                assertEquals(TEXT.length(), rs.getInt(3));

                assertTrue(rs.next());
                assertEquals(TEXT, readAll(rs.getCharacterStream(1)));
                assertArrayEquals(BYTES, readAll(rs.getBinaryStream(2)));

                assertTrue(rs.next());
                assertEquals(TEXT.substring(0, 5000), rs.getString(1));
                assertEquals(5000, rs.getInt(4));
                assertArrayEquals(java.util.Arrays.copyOf(BYTES, 5000), rs.getBytes(2));

                assertTrue(rs.next());
                assertEquals("", rs.getString(1));
                assertArrayEquals(new byte[0], rs.getBytes(2));

                assertTrue(rs.next());
                assertNull(rs.getString(1));
                assertTrue(rs.wasNull());
                assertNull(rs.getBinaryStream(2));
                assertTrue(rs.wasNull());
            }
        }
    }

    @Test
    void characterStreamKeepsSurrogatePairsAcrossBlocks() throws Exception {
        // A block holds 4096 / 4 characters, so the pair's high half is the first block's last.
        StringBuilder sb = new StringBuilder();
        while (sb.length() < 1023) {
            sb.append('a');
        }
        String text = sb.append("\uD83D\uDE00 end").toString();
        DriverTestSupport.execute("drop table if exists lob_pairs", "create table lob_pairs(t text)");
        try (Connection conn = DriverTestSupport.connect();
             PreparedStatement ins = conn.prepareStatement("insert into lob_pairs values (?)")) {
            ins.setCharacterStream(1, new StringReader(text));
            ins.executeUpdate();
            try (ResultSet rs = conn.createStatement().executeQuery("select t from lob_pairs")) {
                assertTrue(rs.next());
                assertEquals(text, rs.getString(1));
            }
        }
    }
}

package ru.melrotec.soqol.jdbc.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.Charset;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class SOQOLDriverParamsTest {

    private static SOQOLDriverParams params(String size, String threshold) {
        Properties p = new Properties();
        if (size != null) p.setProperty("stmtCacheSize", size);
        if (threshold != null) p.setProperty("stmtCacheThreshold", threshold);
        return SOQOLDriverParams.newInstance(p);
    }

    @Test
    void statementCacheRules() {
        SOQOLDriverParams kept = params("10", "3");
        assertEquals(10, kept.getStmtCacheSize());
        assertEquals(3, kept.getStmtCacheThreshold());
        // A size outside 2..127 turns the cache off and zeroes the threshold with it.
        SOQOLDriverParams tooBig = params("128", "3");
        assertEquals(0, tooBig.getStmtCacheSize());
        assertEquals(0, tooBig.getStmtCacheThreshold());
        // A threshold of 1 or less means no threshold.
        assertEquals(0, params("10", "1").getStmtCacheThreshold());
        // Unparsable text counts as 0.
        assertEquals(0, params("ten", "3").getStmtCacheSize());
    }

    @Test
    void charsetComesFromProperties() {
        Properties p = new Properties();
        p.setProperty("charset", "windows-1251");
        assertEquals(Charset.forName("windows-1251"), SOQOLDriverParams.newInstance(p).getConnCharset());
        p.setProperty("charset", "no-such-charset");
        assertNull(SOQOLDriverParams.newInstance(p).getConnCharset());
    }
}

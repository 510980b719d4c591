package ru.melrotec.soqol.jdbc.utils.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

class QuickHashMapTest {

    @Test
    void findsTheLongestKeyThatEndsAtATerminal() {
        QuickHashMap<String> map = new QuickHashMap<>(new HashSet<>(Arrays.asList(' ', '(')));
        map.put("a".toCharArray(), "short");
        map.put("a b".toCharArray(), "long");
        assertEquals("long", map.get("a b(x)".toCharArray()));
        // The walk passes the longer key's terminal and then leaves it.
        assertEquals("short", map.get("a c".toCharArray()));
        assertNull(map.get("ab".toCharArray()));
    }
}

package ru.melrotec.soqol.jdbc.utils.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class EscapeProcessorTest {

    private static String process(String sql) {
        return EscapeProcessor.process(sql, true);
    }

    @Test
    void convertsEachKindOfEscape() {
        assertEquals("select UPPER('a')", process("select {fn ucase('a')}"));
        assertEquals("select COALESCE(x, 1) from t", process("select {fn ifnull(x, 1)} from t"));
        assertEquals("select cast('2024-01-02' as date)", process("select {d '2024-01-02'}"));
        assertEquals("select cast('2024-01-02 03:04:05' as timestamp)", process("select {ts '2024-01-02 03:04:05'}"));
        assertEquals("select * from a left join b on a.id = b.id", process("select * from {oj a left join b on a.id = b.id}"));
        assertEquals("call p(?, ?)", process("{call p(?, ?)}"));
        assertEquals("select UPPER(LOWER('A'))", process("select {fn ucase({fn lcase('A')})}"));
        assertEquals("select INSTR(name, 'b', 2)", process("select {fn locate('b', name, 2)}"));
    }

    @Test
    void leavesQuotesCommentsAndDisabledProcessingAlone() {
        String sql = "select '{fn ucase(x)}', \"{d x}\" -- {d 'x'}\n /* {fn y} */";
        assertEquals(sql, process(sql));
        assertEquals("select {fn ucase('a')}", EscapeProcessor.process("select {fn ucase('a')}", false));
    }

    @Test
    void syntaxErrorsFallBackToTheSource() {
        assertEquals("select {fn nosuch(1)}", process("select {fn nosuch(1)}"));
        assertEquals("select {d '2024-01-01'", process("select {d '2024-01-01'"));
        assertEquals("select {t '10:00:00'}", process("select {t '10:00:00'}"));
    }

    @Test
    void listsFunctionsByKind() {
        assertEquals("abs,mod,round,sign", EscapeProcessor.getNumericFunctionsList());
        assertEquals("database,ifnull,user", EscapeProcessor.getSystemFunctionsList());
    }
}

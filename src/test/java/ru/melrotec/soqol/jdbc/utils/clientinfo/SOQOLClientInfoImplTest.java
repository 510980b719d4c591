package ru.melrotec.soqol.jdbc.utils.clientinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ClientInfoStatus;
import java.sql.SQLClientInfoException;

import org.junit.jupiter.api.Test;

class SOQOLClientInfoImplTest {

    private static String repeat(char c, int n) {
        return new String(new char[n]).replace('\0', c);
    }

    @Test
    void limitsAndRemoval() throws SQLClientInfoException {
        SOQOLClientInfoImpl info = new SOQOLClientInfoImpl();
        assertEquals("UTF-8", info.getClientInfo("client_charset"));

        // client_charset allows 256 characters, other names 2048; a longer value keeps the old one.
        SQLClientInfoException e = assertThrows(SQLClientInfoException.class,
                () -> info.setClientInfo("client_charset", repeat('x', 257)));
        assertEquals(ClientInfoStatus.REASON_VALUE_TRUNCATED, e.getFailedProperties().get("client_charset"));
        assertEquals("UTF-8", info.getClientInfo("client_charset"));
        info.setClientInfo("app", repeat('a', 2048));
        assertThrows(SQLClientInfoException.class, () -> info.setClientInfo("app", repeat('a', 2049)));

        info.setClientInfo("app", "");
        assertEquals("", info.getClientInfo("app"));
        assertThrows(SQLClientInfoException.class, () -> info.setClientInfo("", "x"));
    }

    @Test
    void metadataSqlListsEveryKnownProperty() {
        String sql = SOQOLClientInfoImpl.createSql();
        assertTrue(sql.contains("'client_charset'") && sql.contains("'client_timezone'") && sql.endsWith(" order by NAME"), sql);
    }
}

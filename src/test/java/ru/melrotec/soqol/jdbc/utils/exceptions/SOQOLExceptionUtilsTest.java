package ru.melrotec.soqol.jdbc.utils.exceptions;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.BatchUpdateException;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

import ru.melrotec.soqol.jdbc.api.SOQOLErrorHolder;
import ru.melrotec.soqol.jdbc.error.SOQOLErrorHolderFactory;

class SOQOLExceptionUtilsTest {

    @Test
    void nativeErrorsCarryTheHolderTextAndDriverErrorsDoNot() {
        SOQOLErrorHolder holder = SOQOLErrorHolderFactory.createErrorHolder();
        holder.addError(-1, 0, "syntax error at or near \"selec\"");
        holder.addError(-24006, 0, "broken pipe is never stored");
        holder.setTagToLastError(3);

        SQLException e = assertThrows(SQLException.class, () -> SOQOLExceptionUtils.checkAndThrowException(
                -1, SOQOLExceptionUtils.ErrorMessage.ERR_EXECUTE_STATEMENT, null, holder, "stmtId: 1;"));
        assertEquals("Statement execute failed. // code:-1// [[code:-1, tag:3, text:\"syntax error at or near \"selec\"\"]; stmtId: 1;]",
                e.getMessage());
        assertEquals("HY000", e.getSQLState());
        assertEquals(-1, e.getErrorCode());

        SQLException closed = assertThrows(SQLException.class, () -> SOQOLExceptionUtils.checkAndThrowException(
                -89988, SOQOLExceptionUtils.getDriverErrorMessage(-89988), null, holder));
        assertEquals("Statement closed. // code:-89988//", closed.getMessage());
    }

    @Test
    void codesAndBatchCounts() throws SQLException {
        SOQOLExceptionUtils.checkAndThrowException(0, SOQOLExceptionUtils.ErrorMessage.NO_MESSAGE, null, null);
        assertTrue(SOQOLExceptionUtils.isDriverErrorMessage(-23038));
        assertTrue(SOQOLExceptionUtils.isDriverErrorMessage(-90001));
        assertFalse(SOQOLExceptionUtils.isDriverErrorMessage(-20022));
        assertEquals(SOQOLExceptionUtils.ErrorMessage.NO_MESSAGE, SOQOLExceptionUtils.getDriverErrorMessage(-1));
        assertEquals("[a]; b", SOQOLExceptionUtils.concatErrorMessage("a", "b"));

        BatchUpdateException e = assertThrows(BatchUpdateException.class, () -> SOQOLExceptionUtils.throwBatchException(
                -89499, SOQOLExceptionUtils.getDriverErrorMessage(-89499), new int[] {1, -3}));
        assertArrayEquals(new int[] {1, -3}, e.getUpdateCounts());
    }
}

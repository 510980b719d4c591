/*
 * Declares the calls that open, use and close connections, statements, bind parameters and result
 * columns. Each call passes handles as byte arrays and an error holder, and most return int codes.
 * Every default throws a RuntimeException with ERROR_MESSAGE, so an implementation that leaves a
 * method unoverridden fails on its first use with that message. Open calls receive the holder
 * object, not a handle. The close-and-free variants take the whole connection or statement object.
 */
package ru.melrotec.soqol.jdbc.api;

public interface SOQOLJDBCLib {

    /**
     * All default bodies share this one message text.
     */
    static final String ERROR_MESSAGE = "jni library is not loaded or corrupted or has wrong version.";

    /**
     * Defaults throw an unchecked RuntimeException, so a caller that catches only SQLException
     * will not catch it.
     */
    default int openConnection(byte[] connectUrl, SOQOLHandleHolder connection, SOQOLErrorHolder errorHolder) {
        throw new RuntimeException(ERROR_MESSAGE);
    }

    default int closeConnection(byte[] connectionHandle, SOQOLErrorHolder errorHolder) {
        throw new RuntimeException(ERROR_MESSAGE);
    }

    /**
     * Takes the connection object, whereas closeConnection takes only its handle.
     */
    default int closeConnectionAndFree(SOQOLConnection connection, SOQOLErrorHolder errorHolder) {
        throw new RuntimeException(ERROR_MESSAGE);
    }

    default int commitConnection(byte[] connectionHandle, SOQOLErrorHolder errorHolder) {
        throw new RuntimeException(ERROR_MESSAGE);
    }

    default int rollbackConnection(byte[] connectionHandle, SOQOLErrorHolder errorHolder) {
        throw new RuntimeException(ERROR_MESSAGE);
    }

    default int openStatement(byte[] connectionHandle, SOQOLHandleHolder statement, SOQOLErrorHolder errorHolder) {
        throw new RuntimeException(ERROR_MESSAGE);
    }

    default int closeStatement(byte[] statementHandle, SOQOLErrorHolder errorHolder) {
        throw new RuntimeException(ERROR_MESSAGE);
    }

    default int closeStatementAndFree(SOQOLStatement statement, SOQOLErrorHolder errorHolder) {
        throw new RuntimeException(ERROR_MESSAGE);
    }

    /**
     * The SQL text is passed as bytes, not as a String, and the encoding is left to the caller.
     */
    default int translateStatement(byte[] statementHandle, byte[] sql, SOQOLErrorHolder errorHolder) {
        throw new RuntimeException(ERROR_MESSAGE);
    }

    default int fillStatementParamsMetaData(byte[] statementHandle, SOQOLBindParams bindParams, SOQOLErrorHolder errorHolder) {
        throw new RuntimeException(ERROR_MESSAGE);
    }

    /**
     * Takes the bind parameters handle and their count, not the SOQOLBindParams object.
     */
    default int executeStatement(byte[] statementHandle, byte[] bindParamsHandle, int paramsCount, SOQOLErrorHolder errorHolder) {
        throw new RuntimeException(ERROR_MESSAGE);
    }

    /**
     * Runs SQL text given as bytes against the statement handle, with no bind parameters.
     */
    default int executeStatementSql(byte[] statementHandle, byte[] sql, SOQOLErrorHolder errorHolder) {
        throw new RuntimeException(ERROR_MESSAGE);
    }

    default int fillStatementParams(byte[] statementHandle, SOQOLBindParams bindParams, int paramsCount,
                                    SOQOLErrorHolder errorHolder) {
        throw new RuntimeException(ERROR_MESSAGE);
    }

    default int getStatementColumnCount(byte[] statementHandle, SOQOLErrorHolder errorHolder) {
        throw new RuntimeException(ERROR_MESSAGE);
    }

    /**
     * Returns a long, unlike the int counts and codes of the other calls.
     */
    default long getStatementRowCount(byte[] statementHandle, SOQOLErrorHolder errorHolder) {
        throw new RuntimeException(ERROR_MESSAGE);
    }

    default int bindColumns(byte[] statementHandle, SOQOLResultSet resultSet, SOQOLErrorHolder errorHolder) {
        throw new RuntimeException(ERROR_MESSAGE);
    }

    default int fetchRow(byte[] statementHandle, SOQOLErrorHolder errorHolder) {
        throw new RuntimeException(ERROR_MESSAGE);
    }

    /**
     * Needs both the statement and result set handles, plus the column index and C type index to
     * fill the given column object.
     */
    default int fillColumnData(byte[] statementHandle, byte[] resultSetHandle, SOQOLColumnData soqolColumnData,
                               int columnIdx, int soqolCTypeIdx, SOQOLErrorHolder errorHolder) {
        throw new RuntimeException(ERROR_MESSAGE);
    }

    /**
     * Same shape as fillColumnData, but for one bind parameter with the bind parameters handle.
     */
    default int fillParamData(byte[] statementHandle, byte[] bindParamsHandle, SOQOLBindParam bindParam, int paramIdx,
                              int soqolCTypeIdx, SOQOLErrorHolder errorHolder) {
        throw new RuntimeException(ERROR_MESSAGE);
    }

    /* Frees column data and bind param handles.
    Connections and statements have their own close and free methods.*/
    default int freeHandle(byte[] handle) {
        throw new RuntimeException(ERROR_MESSAGE);
    }

    default int freeConnectionHandle(byte[] handle) {
        throw new RuntimeException(ERROR_MESSAGE);
    }

    default int freeStatementHandle(byte[] handle) {
        throw new RuntimeException(ERROR_MESSAGE);
    }

    /**
     * Takes no handle, so the size does not depend on any connection or statement.
     */
    default int getLobBufferSize() {
        throw new RuntimeException(ERROR_MESSAGE);
    }

    default String getSrvCharset(byte[] handle) {
        throw new RuntimeException(ERROR_MESSAGE);
    }

    default int setConnCharset(byte[] handle, String charset) {
        throw new RuntimeException(ERROR_MESSAGE);
    }

    /**
     * Returns a long, the same type as SOQOLConnection.getSessionId.
     */
    default long getSessionId(byte[] handle) {
        throw new RuntimeException(ERROR_MESSAGE);
    }
}

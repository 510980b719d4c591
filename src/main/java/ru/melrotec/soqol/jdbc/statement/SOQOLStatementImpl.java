/*
 * Implements a JDBC Statement on top of native calls made through jdbcLibHolder, with each
 * instance numbered from a static counter for log messages. Every execute variant goes through
 * executeSOQOL, which may rewrite escape syntax, resets the current result, and runs the native
 * call while holding the connection's monitor. Result sets are created lazily in getResultSet, and
 * child closeables are tracked in an ordered set so they can be closed with the statement. An
 * attach counter and a cached flag decide whether close() only resets per-use state or really
 * closes and frees the native handle. Protected hooks (fillParams, getBindParams, getBatchSize,
 * executeBatchItem, _clearBatch) let subclasses change how parameters and batches are executed.
 */
package ru.melrotec.soqol.jdbc.statement;

import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import ru.melrotec.soqol.jdbc.api.SOQOLAutoCloseable;
import ru.melrotec.soqol.jdbc.api.SOQOLBindParams;
import ru.melrotec.soqol.jdbc.api.SOQOLClientInfo;
import ru.melrotec.soqol.jdbc.api.SOQOLConnection;
import ru.melrotec.soqol.jdbc.api.SOQOLErrorHolder;
import ru.melrotec.soqol.jdbc.api.SOQOLJDBCLib;
import ru.melrotec.soqol.jdbc.api.SOQOLResultSet;
import ru.melrotec.soqol.jdbc.api.SOQOLStatement;
import ru.melrotec.soqol.jdbc.error.SOQOLErrorHolderFactory;
import ru.melrotec.soqol.jdbc.resultset.SOQOLResultSetImpl;
import ru.melrotec.soqol.jdbc.utils.SOQOLDriverParams;
import ru.melrotec.soqol.jdbc.utils.SOQOLUtils;
import ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils;
import ru.melrotec.soqol.jdbc.utils.logging.SOQOLLogging;
import ru.melrotec.soqol.jdbc.utils.processor.EscapeProcessor;
import ru.melrotec.soqol.jdbc.utils.wrapper.SOQOLWrapperUtils;

import static ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils.SOQOL_BATCH_EXECUTE;
import static ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils.SOQOL_ESCAPE_SYNTAX_ENABLE_ERROR;
import static ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils.SOQOL_NO_RESULTSET;
import static ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils.SOQOL_STATEMENT_CLOSED;

/**
 * Statement implementation
 */
public class SOQOLStatementImpl implements SOQOLStatement {

    /** Statement id generator */
    private final static AtomicLong STATEMENT_ID_HOLDER = new AtomicLong(0);
    /** Statement id */
    private final long statementId = STATEMENT_ID_HOLDER.addAndGet(1);
    /** Statement object id - for pretty debug */
    private final String objId = String.format("stmtId: %d;", statementId);

    /** Childs holder: resultsets */
    private final HashSet<SOQOLAutoCloseable> autoCloseables = new LinkedHashSet<>();
    /** cached state flag */
    private final AtomicBoolean isCached = new AtomicBoolean(false);
    /** connection for statement */
    private final SOQOLConnection connection;
    /** Attach counter */
    private final AtomicLong attachCount = new AtomicLong(0);
    /** closed flag */
    private final AtomicBoolean isClosed = new AtomicBoolean(false);
    /** statement handle */
    private byte[] statementHandle = null;
    /** has more result flag */
    private boolean hasMoreResults = false;
    /** Escape syntax flag enabled/disabled */
    private final boolean isEscapeSyntaxAvailable = SOQOLDriverParams.getDriverEscapeSyntaxCacheSize() >= 0;
    /** Escape syntax is enabled flag */
    private boolean isEscapeProcessing = isEscapeSyntaxAvailable;
    /** Batch data */
    private final List<String> batchData = new ArrayList<>(0);
    /** statement result set */
    private SOQOLResultSet resultSet = null;
    /**maxRows for resultSets */
    private int maxRows = 0;
    /** fetch sizefor resultSets */
    private int fetchSize = 0;
    /** closeOnCompletion flag */
    private boolean isCloseOnCompletion = false;

    /** jdbc lib holder */
    protected final SOQOLJDBCLib jdbcLibHolder;
    /** client info */
    protected final SOQOLClientInfo clientInfo;
    /** client charset */
    protected final Charset charset;


    /**
     * Create statement from connection
     * @param jdbcLibHolder jdbc lib functions holder
     * @param connection connection
     * @param clientInfo client info
     * @param charset client charset
     * @throws SQLException on error
     */
    public SOQOLStatementImpl(final SOQOLJDBCLib jdbcLibHolder, final SOQOLConnection connection, final SOQOLClientInfo clientInfo, final Charset charset) throws SQLException {
        // The creator holds the first attach, so the count starts at 1 and a plain close() drops
        // it to 0, which takes the full native close path unless the statement was attached again
        // or marked cached.
        attachCount.incrementAndGet();
        this.jdbcLibHolder = jdbcLibHolder;
        if (SOQOLLogging.isLoggable(Level.INFO))
            SOQOLLogging.info(String.format("%s open from %s.", objId, connection.getObjectId()));

        this.connection = connection;
        this.clientInfo = clientInfo;
        this.charset = charset;

        // The statement registers with the connection before the native open, and the finally
        // block below undoes that registration when the open fails.
        connection.onOpenChildClosable(this);
        final SOQOLErrorHolder errorHolder = SOQOLErrorHolderFactory.createErrorHolder();
        // The native open receives this statement together with the connection handle; a negative
        // return code counts as failure here, both for the exception check and for the cleanup in
        // the finally block.
        final int retCode = jdbcLibHolder.openStatement(connection.getHandle(), this, errorHolder);
        try {
            SOQOLExceptionUtils.checkAndThrowException(retCode, SOQOLExceptionUtils.ErrorMessage.ERR_OPEN_STATEMENT, this, errorHolder, objId);
        }
        finally {
            // This runs even when checkAndThrowException throws, so a failed open never leaves an
            // allocated handle or a registration with the connection.
            if (retCode < 0) {
                freeHandle();
                connection.onCloseChildClosable(this);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getObjectId() {
        return objId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SOQOLAutoCloseable.AutoCloseableType getAutoCloseableType() {
        return SOQOLAutoCloseable.AutoCloseableType.STATEMENT;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onOpenChildClosable(final SOQOLAutoCloseable autoCloseable) {
        // The set is guarded by its own monitor on both add and remove; being a LinkedHashSet, it
        // iterates children in the order they were opened.
        synchronized (autoCloseables) {
            autoCloseables.add(autoCloseable);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCloseChildClosable(final SOQOLAutoCloseable autoCloseable) throws SQLException {
        synchronized (autoCloseables) {
            autoCloseables.remove(autoCloseable);
            // With closeOnCompletion on, the statement closes itself once no RESULTSET child
            // remains. For example, with two result sets open, closing the first leaves one and
            // nothing happens, while closing the second leaves zero and calls close(). Java
            // monitors are reentrant, so close() can use autoCloseables again while this lock is
            // held.
            if (isCloseOnCompletion && autoCloseables.stream().filter(a -> a.getAutoCloseableType() == SOQOLAutoCloseable.AutoCloseableType.RESULTSET).count() == 0)
                close();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws SQLException {
        // The flag is cleared first, so any onCloseChildClosable call reached while children are
        // being closed below cannot trigger a nested close().
        isCloseOnCompletion = false;
        if (SOQOLLogging.isLoggable(Level.INFO))
            SOQOLLogging.info(String.format("%s close ...", objId));

        // A statement whose handle is already freed has nothing left to release, so a repeated
        // close() is a no-op.
        if (getHandle() == null)
            return;

        // If other holders remain after the detach, or the statement is cached, only result-set
        // children are closed and per-use state is reset, while the native statement is kept.
        // isClosed becomes true only when no attach remains. For example, a count of 2 drops to 1
        // and the statement stays open; a count of 1 on a cached statement drops to 0, so it
        // reports closed but keeps its handle until attach() reopens it.
        if (detach() > 0 || isCached()) {
            isClosed.set(!isAttached());
            onClose(new SOQOLAutoCloseable.AutoCloseableType[]{SOQOLAutoCloseable.AutoCloseableType.RESULTSET});
        }
        else {
            // The handle is read again before the full close; if it has been cleared since the
            // first check, nothing is left to close.
            if (getHandle() == null)
                return;

            // All children are closed before the native statement, so none of them is left
            // pointing at a freed handle.
            onClose(new SOQOLAutoCloseable.AutoCloseableType[]{SOQOLAutoCloseable.AutoCloseableType.ALL});
            final SOQOLErrorHolder errorHolder = SOQOLErrorHolderFactory.createErrorHolder();
            final int retCode;
            // The native close and the handle release run under the connection monitor, the same
            // lock that executions use. The handle is freed whatever retCode says, so a failed
            // native close still releases it.
            synchronized (connection) {
                retCode = jdbcLibHolder.closeStatement(getHandle(), errorHolder);
                freeHandle();
            }

            // The statement is unregistered and marked closed before the return code is checked,
            // so an exception from a failed close still leaves it closed.
            connection.onCloseChildClosable(this);
            isClosed.set(true);

            SOQOLExceptionUtils.checkAndThrowException(retCode, SOQOLExceptionUtils.ErrorMessage.ERR_CLOSE_STATEMENT, this, errorHolder, objId);
            if (SOQOLLogging.isLoggable(Level.INFO))
                SOQOLLogging.info(String.format("%s closed.", objId));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean execute(final String sql) throws SQLException {
        // Returns true when the executed statement produced columns, that is, when a result set is
        // available.
        executeSOQOL(sql);
        return getColumnCount() > 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResultSet executeQuery(final String sql) throws SQLException {
        executeSOQOL(sql);
        // getResultSet returns null when the statement produced no columns, for example an UPDATE,
        // and that case is turned into a SOQOL_NO_RESULTSET error.
        final ResultSet resultSet = getResultSet();
        if (resultSet == null)
            SOQOLExceptionUtils.checkAndThrowException(
                SOQOL_NO_RESULTSET, SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_NO_RESULTSET),
                this, null, objId
            );
        return resultSet;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int executeUpdate(final String sql) throws SQLException {
        executeSOQOL(sql);
        // The native row count of the execution just run, converted to int and checked for errors
        // by getModifiedCount.
        return getModifiedCount();
    }

    /**
     * Not supported
     */
    @Override
    public int getMaxFieldSize() throws SQLException {
        throw new SQLFeatureNotSupportedException("Statement::getMaxFieldSize: not supported", "HYC00");
    }

    /**
     * Not supported
     */
    @Override
    public void setMaxFieldSize(final int max) throws SQLException {
        throw new SQLFeatureNotSupportedException("Statement::setMaxFieldSize: not supported", "HYC00");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxRows() throws SQLException {
        checkClosedAndThrowException();
        // maxRows is only handed to result sets created later in getResultSet; an int is passed by
        // value, so a result set that already exists keeps the value it was built with.
        return maxRows;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setMaxRows(final int maxRows) throws SQLException {
        checkClosedAndThrowException();
        this.maxRows = maxRows;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEscapeProcessing(final boolean enable) throws SQLException {
        checkClosedAndThrowException();
        // Enabling fails when the driver's escape-syntax cache size parameter is negative;
        // disabling is always accepted.
        checkEnableEscapeSyntaxAndThrowException(enable);
        isEscapeProcessing = enable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return objId;
    }

    /**
     * @return escape process flag
     */
    protected boolean isEscapeProcessing() {
        return isEscapeProcessing;
    }

    /**
     * @return timeout
     */
    @Override
    public int getQueryTimeout() throws SQLException {
        checkClosedAndThrowException();
        // No timeout is supported, so this always reports 0, and setQueryTimeout rejects any other
        // value.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setQueryTimeout(final int seconds) throws SQLException {
        checkClosedAndThrowException();

        // only the default (0) is accepted
        if (seconds != 0)
            throw new SQLFeatureNotSupportedException("Statement::setQueryTimeout: not supported", "HYC00");
    }

    /**
     * Not supported
     */
    @Override
    public void cancel() throws SQLException {
        throw new SQLFeatureNotSupportedException("Statement::cancel: not supported", "HYC00");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SQLWarning getWarnings() throws SQLException {
        checkClosedAndThrowException();
        // No warnings are collected; the call still fails on a closed statement.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearWarnings() throws SQLException {
        checkClosedAndThrowException();
    }

    /**
     * Not supported
     */
    @Override
    public void setCursorName(final String name) throws SQLException {
        throw new SQLFeatureNotSupportedException("Statement::setCursorName: not supported", "HYC00");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResultSet getResultSet() throws SQLException {
        if (SOQOLLogging.isLoggable(Level.INFO))
            SOQOLLogging.info(String.format("%s getResultSet", objId));

        checkClosedAndThrowException();
        // The result set is created on the first call after an execution and cached in the field.
        // A column count of zero leaves the field null, so each later call asks the native side
        // again. executeSOQOL and executeBatch reset the field, so every new execution gets its
        // own result set.
        if (resultSet == null) {
            final SOQOLErrorHolder errorHolder = SOQOLErrorHolderFactory.createErrorHolder();
            final int retCode = jdbcLibHolder.getStatementColumnCount(getHandle(), errorHolder);
            if (SOQOLLogging.isLoggable(Level.INFO))
                SOQOLLogging.info(String.format("%s getResultSet; colCount: %d", objId, retCode));
            SOQOLExceptionUtils.checkAndThrowException(retCode, SOQOLExceptionUtils.ErrorMessage.ERR_GET_RESULTSET, this, errorHolder, objId);
            if (retCode > 0) {
                // The result set is built with this statement as its parent and with the current
                // maxRows.
                resultSet = new SOQOLResultSetImpl(
                    jdbcLibHolder, this,
                    clientInfo, charset,
                    maxRows
                );
            }
        }
        
        return resultSet;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getUpdateCount() throws SQLException {
        checkClosedAndThrowException();
        // As JDBC requires, this returns -1 when no result is pending or when the pending result
        // is a result set, and otherwise the row count. For example, right after executeUpdate of
        // a DML statement the column count is 0, so the modified count is returned; after
        // getMoreResults it returns -1, which ends the usual results loop.
        if (hasMoreResults) {
            final int colCount = getColumnCount();
            return colCount > 0 ? -1 : getModifiedCount();
        }
        else {
            return -1;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getMoreResults() throws SQLException {
        checkClosedAndThrowException();

        // Each execution yields at most one result: the current result set is closed and dropped,
        // the flag is cleared, and the method always returns false.
        if (resultSet != null) {
            resultSet.close();
            resultSet = null;
        }

        hasMoreResults = false;
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getFetchDirection() throws SQLException {
        checkClosedAndThrowException();
        // Only forward fetching is supported; setFetchDirection rejects any other direction.
        return ResultSet.FETCH_FORWARD;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFetchDirection(final int direction) throws SQLException {
        checkClosedAndThrowException();
        if (direction != ResultSet.FETCH_FORWARD)
            throw new SQLFeatureNotSupportedException("Statement::setFetchDirection(" + direction + ") is not supported", "HYC00");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getFetchSize() {
        return fetchSize;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFetchSize(final int fetchSize) throws SQLException {
        checkClosedAndThrowException();
        // Negative sizes are rejected. In this class the value is only stored, read back by
        // getFetchSize and reset to 0 by onClose.
        if (fetchSize < 0)
            throw new SQLFeatureNotSupportedException("Statement::setFetchSize(" + fetchSize + ") : not supported", "HYC00");
        this.fetchSize = fetchSize;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getResultSetConcurrency() {
        return ResultSet.CONCUR_READ_ONLY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getResultSetType() {
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addBatch(String sql) throws SQLException {
        checkClosedAndThrowException();
        // Null or blank SQL is skipped silently, so it adds no slot to the counts returned by
        // executeBatch. Escape processing is applied here, so the setting in effect at addBatch
        // time is the one that counts, not the one at executeBatch time.
        if (sql != null && !sql.trim().isEmpty()) {
            if (isEscapeProcessing())
                sql = EscapeProcessor.process(sql, true);

            if (SOQOLLogging.isLoggable(Level.INFO))
                SOQOLLogging.info(String.format("%s escape: %s", objId, sql));

            batchData.add(sql);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearBatch() throws SQLException {
        checkClosedAndThrowException();
        // Clearing goes through the overridable hook, so subclasses that keep their own batch
        // storage are cleared as well.
        _clearBatch();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int[] executeBatch() throws SQLException {
        if (SOQOLLogging.isLoggable(Level.INFO))
            SOQOLLogging.info(String.format("%s executeBatch", objId));

        checkClosedAndThrowException();
        // A batch produces only update counts, so any earlier result is dropped and getUpdateCount
        // reports -1 afterwards.
        resultSet = null;
        hasMoreResults = false;

        final SOQOLErrorHolder errorHolder = SOQOLErrorHolderFactory.createErrorHolder();
        // The batch size comes from the getBatchSize hook, and each item gets one slot.
        final int[] modCount = new int[getBatchSize()];
        for (int idx = 0; idx < modCount.length; ++idx) {
            // Items run one at a time, and a failure does not stop the loop; later items still
            // run, and errors are collected in the shared errorHolder.
            final int retCode = executeBatchItem(idx, errorHolder);
            // Each item's return code is passed, together with the connection, to the server-down
            // check before its outcome is recorded.
            SOQOLUtils.checkServerIsDownAndClose(retCode, connection);
            // A successful item reports its native row count converted to int, and a failed item
            // reports EXECUTE_FAILED.
            final int rowCount = retCode >= 0 ?
                SOQOLUtils.convertLongToInt(jdbcLibHolder.getStatementRowCount(getHandle(), errorHolder)) :
                Statement.EXECUTE_FAILED;

            // A negative row count from a successful call is reported as EXECUTE_FAILED too. For
            // example, items that touch 3 rows, fail, and touch 0 rows give {3, EXECUTE_FAILED,
            // 0}.
            modCount[idx] = rowCount < 0 ? Statement.EXECUTE_FAILED : rowCount;
            // Driver-side error codes are added with the 1-based item index; otherwise the error
            // of a failed native call is tagged with that index.
            if (SOQOLExceptionUtils.isDriverErrorMessage(retCode))
                errorHolder.addError(retCode, idx + 1, SOQOLExceptionUtils.getDriverErrorMessage(retCode).getMessage());
            else if (retCode < 0)
                errorHolder.setTagToLastError(idx + 1);
        }

        // The batch is cleared before any exception, so the next executeBatch does not run these
        // items again.
        _clearBatch();
        // An error in any item throws with the complete modCount array, so the caller still sees
        // the outcome of every item.
        if (errorHolder.hasError())
            SOQOLExceptionUtils.throwBatchException(SOQOL_BATCH_EXECUTE, SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_BATCH_EXECUTE), modCount, objId, errorHolder.getMessage());

        return modCount;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Connection getConnection() {
        return connection;
    }

    /**
     * Not supported
     */
    @Override
    public boolean getMoreResults(final int current) throws SQLException {
        throw new SQLFeatureNotSupportedException("Statement::getMoreResults(" + current + "): not supported", "HYC00");
    }

    /**
     * Not supported
     */
    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        throw new SQLFeatureNotSupportedException("Statement::getGeneratedKeys: not supported. Use \"RETURNING\" clause to get inserted/modified values", "HYC00");
    }

    /**
     * Not supported
     */
    @Override
    public int executeUpdate(final String sql, final int autoGeneratedKeys) throws SQLException {
        throw new SQLFeatureNotSupportedException("Statement::executeUpdate1: not supported. . Use \"RETURNING\" clause to get inserted/modified values", "HYC00");
    }

    /**
     * Not supported
     */
    @Override
    public int executeUpdate(final String sql, final int[] columnIndexes) throws SQLException {
        throw new SQLFeatureNotSupportedException("Statement::executeUpdate2: not supported. . Use \"RETURNING\" clause to get inserted/modified values", "HYC00");
    }

    /**
     * Not supported
     */
    @Override
    public int executeUpdate(final String sql, final String[] columnNames) throws SQLException {
        throw new SQLFeatureNotSupportedException("Statement::executeUpdate3: not supported. Use \"RETURNING\" clause to get inserted/modified values", "HYC00");
    }

    /**
     * Not supported
     */
    @Override
    public boolean execute(final String sql, final int autoGeneratedKeys) throws SQLException {
        throw new SQLFeatureNotSupportedException("Statement::execute1: not supported. . Use \"RETURNING\" clause to get inserted/modified values", "HYC00");
    }

    /**
     * Not supported
     */
    @Override
    public boolean execute(final String sql, final int[] columnIndexes) throws SQLException {
        throw new SQLFeatureNotSupportedException("Statement::execute2: not supported. Use \"RETURNING\" clause to get inserted/modified values", "HYC00");
    }

    /**
     * Not supported
     */
    @Override
    public boolean execute(final String sql, final String[] columnNames) throws SQLException {
        throw new SQLFeatureNotSupportedException("Statement::execute3: not supported. Use \"RETURNING\" clause to get inserted/modified values", "HYC00");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getResultSetHoldability() {
        // Result sets are reported as held over commit.
        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isClosed() {
        // This can return false after close() while other attaches remain, and attach() sets it
        // back to false.
        return isClosed.get();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPoolable() {
        // Pooling is not supported; setPoolable accepts only false.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPoolable(final boolean poolable) throws SQLException {
        if (poolable)
            throw new SQLFeatureNotSupportedException("Statement::setPoolable(true): not supported", "HYC00");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void closeOnCompletion() {
        // Nothing closes right away here; the close happens in onCloseChildClosable when the last
        // result-set child is removed, so the flag has no effect until a result set has been
        // opened and then closed.
        isCloseOnCompletion = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCloseOnCompletion() {
        return isCloseOnCompletion;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> T unwrap(final Class<T> iface) throws SQLException {
        // Unwrapping is handed to SOQOLWrapperUtils with this statement as the wrapped object.
        return SOQOLWrapperUtils.unwrap(iface, this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isWrapperFor(final Class<?> iface) {
        // True when this class, or any subclass it is an instance of, can be assigned to iface.
        return iface.isAssignableFrom(getClass());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getHandle() {
        // A null handle marks the statement as closed or freed; checkClosedAndThrowException and
        // close() test it.
        return statementHandle;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setHandle(final byte[] handle) {
        // The closed flag always follows the handle: null means closed and non-null means open.
        // This method shares the monitor on this with freeHandle.
        synchronized (this) {
            isClosed.set(handle == null);
            this.statementHandle = handle;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void freeHandle() {
        // The null check inside the monitor makes the release happen only once, so the
        // constructor's failure path, close() and free() can all call it.
        synchronized (this) {
            if (getHandle() != null) {
                jdbcLibHolder.freeStatementHandle(getHandle());
                setHandle(null);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void free() {
        // Children are freed first, then the handle. Unlike close(), this makes no native
        // closeStatement call and does not unregister from the connection.
        SOQOLUtils.onFree(autoCloseables);
        freeHandle();
    }

    /**
     * When cached, close() keeps the native handle even after the last attach is released.
     */
    protected boolean isCached() {
        return isCached.get();
    }

    protected void setCached(final boolean cached) {
        isCached.set(cached);
    }

    /**
     * Executes the given sql, or the prepared statement with bound params when sql is null
     * @param sql sql text or null
     * @return native return code
     * @throws SQLException on error
     */
    protected int executeSOQOL(String sql) throws SQLException {
        // When sql is null, the bound-parameter path is taken instead of sending SQL text.
        checkClosedAndThrowException();
        final int retCode;
        final SOQOLErrorHolder errorHolder;
        // Escape rewriting applies only to SQL text, never to the bound-parameter path.
        if (sql != null && isEscapeProcessing())
            sql = EscapeProcessor.process(sql, true);

        if (SOQOLLogging.isLoggable(Level.INFO))
            SOQOLLogging.info(String.format("%s sql: %s", objId, sql != null ? sql : ""));

        errorHolder = SOQOLErrorHolderFactory.createErrorHolder();
        // The result is reset and hasMoreResults is set before the native call, so getUpdateCount
        // and getResultSet consult the new execution; a failed call leaves no stale result set
        // behind.
        resultSet = null;
        hasMoreResults = true;
        // Hook run before execution; the base version does nothing and returns 0.
        fillParams();
        // The native execute holds the connection monitor, which orders it against close and batch
        // items that take the same lock.
        synchronized (connection) {
            retCode = sql != null ?
                jdbcLibHolder.executeStatementSql(getHandle(), sql.getBytes(charset), errorHolder) :
                jdbcLibHolder.executeStatement(getHandle(), getBindParams().getHandle(), getBindParams().getParameterCount(), errorHolder);
        }

        // The server-down check runs before the error check, so the connection is handled even
        // though the exception is thrown right after.
        SOQOLUtils.checkServerIsDownAndClose(retCode, connection);
        SOQOLExceptionUtils.checkAndThrowException(retCode, SOQOLExceptionUtils.ErrorMessage.ERR_EXECUTE_STATEMENT, this, errorHolder, objId);

        return retCode;
    }

    protected void checkClosedAndThrowException() throws SQLException {
        // Either a set flag or a missing handle counts as closed; setHandle keeps the two in step,
        // but close() and attach() can change the flag on its own.
        if (isClosed.get() || getHandle() == null)
            SOQOLExceptionUtils.checkAndThrowException(
                SOQOL_STATEMENT_CLOSED,
                SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_STATEMENT_CLOSED),
                this, null, objId
            );
    }

    protected void checkEnableEscapeSyntaxAndThrowException(final boolean enable) throws SQLException {
        // Only enabling is checked, because disabling is always allowed.
        if (enable && !isEscapeSyntaxAvailable)
            SOQOLExceptionUtils.checkAndThrowException(
                SOQOL_ESCAPE_SYNTAX_ENABLE_ERROR,
                SOQOLExceptionUtils.ErrorMessage.SOQOL_ESCAPE_SYNTAX_ENABLE_ERROR,
                this, null, objId
            );
    }

    /**
     * Base hooks: there are no parameters to fill and no bind parameters, and the batch size is
     * the number of stored SQL strings.
     */
    protected int fillParams() throws SQLException { return 0; }
    protected SOQOLBindParams getBindParams() { return null; }
    protected int getBatchSize() { return batchData.size(); }

    /**
     * Runs stored batch item batchItemIdx as plain SQL in the client charset, under the connection
     * monitor.
     */
    protected int executeBatchItem(final int batchItemIdx, final SOQOLErrorHolder errorHolder) throws SQLException {
        synchronized (connection) {
            return jdbcLibHolder.executeStatementSql(getHandle(), batchData.get(batchItemIdx).getBytes(charset), errorHolder);
        }
    }

    /**
     * Clears only this class's stored SQL list; overrides can clear more.
     */
    protected void _clearBatch() { batchData.clear(); }

    /**
     * Reopens the statement for another holder, and each attach needs a matching close(). For
     * example, the count goes from 1 at creation to 2 after attach; the first close drops it to 1
     * and keeps the handle, and the second drops it to 0 and closes natively unless the statement
     * is cached.
     */
    protected long attach() {
        isClosed.set(false);
        return attachCount.incrementAndGet();
    }

    protected boolean isAttached() {
        return attachCount.get() > 0;
    }

    private long detach() {
        // Never goes below zero: at a count of 0 it returns 0 without decrementing.
        return isAttached() ? attachCount.decrementAndGet() : 0;
    }

    private void onClose(final SOQOLAutoCloseable.AutoCloseableType typeToClose[]) throws SQLException {
        if (SOQOLLogging.isLoggable(Level.FINE))
            SOQOLLogging.fine(String.format("%s onClose ...", objId));

        // After closing the children of the given types, per-use settings go back to their
        // defaults, so a kept statement starts fresh for its next holder, with maxRows and
        // fetchSize at 0, no result and an empty batch.
        SOQOLUtils.onClose(autoCloseables, typeToClose, objId);
        maxRows = 0;
        fetchSize = 0;
        resultSet = null;
        hasMoreResults = false;
        _clearBatch();

        if (SOQOLLogging.isLoggable(Level.FINE))
            SOQOLLogging.fine(String.format("%s onClosed.", objId));
    }

    private int getModifiedCount() throws SQLException {
        final SOQOLErrorHolder errorHolder = SOQOLErrorHolderFactory.createErrorHolder();
        // The native row count is converted to int and checked, and a negative value is treated as
        // an execution error.
        final int rowCount = SOQOLUtils.convertLongToInt(jdbcLibHolder.getStatementRowCount(getHandle(), errorHolder));
        if (SOQOLLogging.isLoggable(Level.FINE))
            SOQOLLogging.fine(String.format("%s updatedCount: %d", objId, rowCount));

        SOQOLExceptionUtils.checkAndThrowException(rowCount, SOQOLExceptionUtils.ErrorMessage.ERR_EXECUTE_STATEMENT, this, errorHolder, objId);
        return rowCount;
    }

    private int getColumnCount() throws SQLException {
        final SOQOLErrorHolder errorHolder = SOQOLErrorHolderFactory.createErrorHolder();
        final int retCode = jdbcLibHolder.getStatementColumnCount(getHandle(), errorHolder);
        // A count of 0 means the execution produced no result set.
        SOQOLExceptionUtils.checkAndThrowException(retCode, SOQOLExceptionUtils.ErrorMessage.ERR_EXECUTE_STATEMENT, this, errorHolder, objId);
        return retCode;
    }
}

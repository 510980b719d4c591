/*
 * Implements a forward-only, read-only JDBC result set over rows that a native library fetches one
 * at a time through SOQOLJDBCLib. The constructor registers the result set with its statement and
 * binds the statement's columns into a metadata object and a SOQOLColumns holder. next() then asks
 * the library for each row while holding the connection's monitor, and the getters read one
 * SOQOLColumnData and record its null flag for wasNull(); the supported label-based getters
 * resolve the label to a 1-based index and delegate to the index forms. Closed state is tied to
 * the native handle: setHandle marks the result set closed exactly when given null. close() first
 * closes registered child objects, then frees the handle and unregisters from the statement, while
 * update, scrolling, LOB, URL and XML operations throw SQLFeatureNotSupportedException.
 */
package ru.melrotec.soqol.jdbc.resultset;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.Charset;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import ru.melrotec.soqol.jdbc.api.SOQOLAutoCloseable;
import ru.melrotec.soqol.jdbc.api.SOQOLClientInfo;
import ru.melrotec.soqol.jdbc.api.SOQOLColumnData;
import ru.melrotec.soqol.jdbc.api.SOQOLColumnMetaData;
import ru.melrotec.soqol.jdbc.api.SOQOLColumns;
import ru.melrotec.soqol.jdbc.api.SOQOLErrorHolder;
import ru.melrotec.soqol.jdbc.api.SOQOLJDBCLib;
import ru.melrotec.soqol.jdbc.api.SOQOLResultSet;
import ru.melrotec.soqol.jdbc.api.SOQOLResultSetMetaData;
import ru.melrotec.soqol.jdbc.api.SOQOLStatement;
import ru.melrotec.soqol.jdbc.binding.SOQOLResultSetMetaDataImpl;
import ru.melrotec.soqol.jdbc.error.SOQOLErrorHolderFactory;
import ru.melrotec.soqol.jdbc.utils.SOQOLConstants;
import ru.melrotec.soqol.jdbc.utils.SOQOLUtils;
import ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils;
import ru.melrotec.soqol.jdbc.utils.logging.SOQOLLogging;
import ru.melrotec.soqol.jdbc.utils.typeconv.SOQOLObjectDataGetter;
import ru.melrotec.soqol.jdbc.utils.wrapper.SOQOLWrapperUtils;

import static ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils.SOQOL_COLUMN_LABEL;
import static ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils.SOQOL_RESULTSET_CLOSED;

public class SOQOLResultSetImpl implements SOQOLResultSet {
    /**
     * Static counter shared by every instance in the JVM; addAndGet(1) hands out ids starting at
     * 1, so the first result set gets 1 and the tenth gets 10, and ids are not reused after close.
     */
    private static final AtomicLong RESULTSET_ID_HOLDER = new AtomicLong(0);

    private final SOQOLStatement statement;

    /**
     * Set once in initColumnData during construction, together with columns; not final because a
     * helper method assigns it.
     */
    private SOQOLResultSetMetaData metaData;

    private SOQOLColumns columns;

    /**
     * Null flag of the last column a getter read; next() does not clear it, so wasNull() always
     * answers for the most recent getter call, even one made on an earlier row.
     */
    private boolean wasNull = false;

    /**
     * Child objects registered through onOpenChildClosable; the LinkedHashSet keeps registration
     * order, which is the order SOQOLUtils receives them on close and free. add and remove
     * synchronize on the set itself.
     */
    private final HashSet<SOQOLAutoCloseable> autoCloseables = new LinkedHashSet<>();

    /**
     * Row cap from the constructor; zero or a negative value means next() does not limit rows.
     * onClose resets it to 0.
     */
    private int maxRows = 0;

    /**
     * Rows that next() actually fetched; compared against maxRows before each fetch and printed as
     * rowCount when closing.
     */
    private int readRows = 0;

    /**
     * Value reported by getFetchSize; starts at 1, and setFetchSize only accepts positive values.
     */
    private int fetchSize = 1;

    /**
     * Opaque native handle; every read and write goes through this object's monitor in getHandle,
     * setHandle and freeHandle.
     */
    private byte[] rsHandle = null;

    private final long resultSetId = RESULTSET_ID_HOLDER.addAndGet(1);

    /**
     * Prefix used in log messages, error context and toString, for example "rsId: 7;" for the
     * seventh result set created.
     */
    private final String objId = String.format("rsId: %d;", resultSetId);


    private final SOQOLClientInfo clientInfo;
    private final Charset charset;
    private final SOQOLJDBCLib jdbcLibHolder;

    /**
     * Set only by setHandle, which makes it true exactly when the handle becomes null and false
     * for any non-null handle.
     */
    private final AtomicBoolean isClosed = new AtomicBoolean(false);

    /**
     * Stores the collaborators, registers with the statement and binds columns; any SQLException
     * raised while binding propagates out of the constructor, after initColumnData has undone the
     * registration for a negative bind code.
     */
    public SOQOLResultSetImpl(SOQOLJDBCLib jdbcLibHolder, SOQOLStatement statement, SOQOLClientInfo clientInfo, Charset charset, int maxRows) throws SQLException {
        if (SOQOLLogging.isLoggable(Level.INFO)) {
            SOQOLLogging.info(String.format("%s open from %s.", objId, statement.getObjectId()));
        }

        this.jdbcLibHolder = jdbcLibHolder;
        this.maxRows = maxRows;
        this.statement = statement;
        this.clientInfo = clientInfo;
        this.charset = charset;

        // Registration must come before initColumnData, because the cleanup for a failed bind
        // calls onCloseChildClosable to remove this object again; the reverse order would leave
        // that removal with nothing to remove.
        statement.onOpenChildClosable(this);
        initColumnData();
    }

    @Override
    public String getObjectId() {
        return objId;
    }

    @Override
    public AutoCloseableType getAutoCloseableType() {
        return AutoCloseableType.RESULTSET;
    }

    @Override
    public SOQOLStatement getSOQOLStatement() {
        return statement;
    }

    /**
     * Called by objects that depend on this result set so that close() and free() can cascade to
     * them; registering the same object twice keeps one entry because the store is a set.
     */
    @Override
    public void onOpenChildClosable(SOQOLAutoCloseable autoCloseable) {
        synchronized (autoCloseables) {
            autoCloseables.add(autoCloseable);
        }
    }

    /**
     * Removing an object that was never registered leaves the set unchanged.
     */
    @Override
    public void onCloseChildClosable(SOQOLAutoCloseable autoCloseable) {
        synchronized (autoCloseables) {
            autoCloseables.remove(autoCloseable);
        }
    }

    @Override
    public SOQOLResultSetMetaData getSOQOLMetaData() {
        return metaData;
    }

    /**
     * Unlike the JDBC getters, this accessor skips the closed check and catches any Throwable,
     * including one caused by a bad index, logging it at INFO and returning null; callers must
     * handle a null result.
     */
    @Override
    public SOQOLColumnData getColumnData(int idx) {
        try {
            return columns.getColumnData(idx);
        } catch (Throwable e) {
            if (SOQOLLogging.isLoggable(Level.INFO)) {
                // Throwables without a message are logged with the text "no message" so the log
                // line is still produced.
                SOQOLLogging.info(String.format("%s getColumnData(%d) from dll error: %s.", objId, idx,
                        e != null && e.getMessage() != null ? e.getMessage() : "no message"
                ));
            }
            return null;
        }
    }

    /**
     * Advances one row. The cap is tested before any native call: with maxRows 2, the third call
     * sees readRows 2 and returns false without calling fetchRow. Otherwise every bound column's
     * read status is reset and the library fetches the next row into the bound columns.
     */
    @Override
    public boolean next() throws SQLException {
        checkClosedAndThrowException();

        // maxRows of 0 or less disables the cap, so hasMoreData starts true and only the fetch
        // result decides.
        boolean hasMoreData = maxRows <= 0 || readRows < maxRows;

        if (hasMoreData) {
            // Column data is addressed 1-based, so the loop shifts i by one; with three columns it
            // resets indices 1, 2 and 3.
            for (int i = 0; i < metaData.getColumnCount(); i++) {
                columns.getColumnData(i + 1).resetReadStatus();
            }

            // A fresh error holder per fetch lets the exception helper read the library's error
            // details for this call alone.
            final SOQOLErrorHolder errorHolder = SOQOLErrorHolderFactory.createErrorHolder();
            int retCode = 0;
            // fetchRow runs while holding the connection object's monitor, so it cannot overlap
            // other code that synchronizes on that same connection.
            synchronized (statement.getConnection()) {
                retCode = jdbcLibHolder.fetchRow(statement.getHandle(), errorHolder);
            }
            // The code is checked before it is interpreted; a positive value means a row was
            // fetched, and any value the check lets through that is zero or below ends iteration.
            SOQOLExceptionUtils.checkAndThrowException(retCode, SOQOLExceptionUtils.ErrorMessage.ERR_GET_RESULTSET, this, errorHolder, objId);

            hasMoreData = retCode > 0;
            // Only fetched rows are counted, so calls that hit end of data leave readRows
            // unchanged.
            readRows += hasMoreData ? 1 : 0;
        }

        return hasMoreData;
    }

    /**
     * Repeat calls return at once because the handle was already dropped. onClose cascades to
     * registered children and zeroes the counters before the native handle is released.
     */
    @Override
    public void close() throws SQLException {
        if(isClosed()) return;

        if (SOQOLLogging.isLoggable(Level.INFO)) {
            SOQOLLogging.info(String.format("%s rowCount: %d; close ...", objId, readRows));
        }

        onClose();

        // Checked again after onClose; if the flag flipped while children were closing, the rest
        // is skipped, including freeing the handle, unregistering from the statement and the
        // closed log line.
        if(isClosed()) return;

        // freeHandle ends with setHandle(null), which sets the closed flag, so later calls to
        // close() stop at the first check.
        freeHandle();
        // Tells the statement this child is closed, mirroring the onOpenChildClosable call in the
        // constructor.
        statement.onCloseChildClosable(this);


        if (SOQOLLogging.isLoggable(Level.INFO)) {
            SOQOLLogging.info(String.format("%s closed.", objId));
        }
    }

    @Override
    public boolean wasNull() throws SQLException {
        checkClosedAndThrowException();

        return wasNull;
    }

    /**
     * The typed getters share one pattern: reject a closed result set, fetch the column holder,
     * convert, and set wasNull in a finally block so the flag is updated even when the conversion
     * throws. The conversion itself lives in SOQOLColumnData.
     */
    @Override
    public String getString(int columnIndex) throws SQLException {
        checkClosedAndThrowException();

        SOQOLColumnData columnData = columns.getColumnData(columnIndex);

        try {
            return columnData.getAsString();
        } finally {
            wasNull = columnData.isNull();
        }
    }

    @Override
    public boolean getBoolean(int columnIndex) throws SQLException {
        checkClosedAndThrowException();

        SOQOLColumnData columnData = columns.getColumnData(columnIndex);

        try {
            return columnData.getAsBoolean();
        } finally {
            wasNull = columnData.isNull();
        }
    }

    @Override
    public byte getByte(int columnIndex) throws SQLException {
        checkClosedAndThrowException();

        SOQOLColumnData columnData = columns.getColumnData(columnIndex);

        try {
            return columnData.getAsByte();
        } finally {
            wasNull = columnData.isNull();
        }
    }

    @Override
    public short getShort(int columnIndex) throws SQLException {
        checkClosedAndThrowException();

        SOQOLColumnData columnData = columns.getColumnData(columnIndex);

        try {
            return columnData.getAsShort();
        } finally {
            wasNull = columnData.isNull();
        }
    }

    @Override
    public int getInt(int columnIndex) throws SQLException {
        checkClosedAndThrowException();

        SOQOLColumnData columnData = columns.getColumnData(columnIndex);

        try {
            return columnData.getAsInt();
        } finally {
            wasNull = columnData.isNull();
        }
    }

    @Override
    public long getLong(int columnIndex) throws SQLException {
        checkClosedAndThrowException();

        SOQOLColumnData columnData = columns.getColumnData(columnIndex);

        try {
            return columnData.getAsLong();
        } finally {
            wasNull = columnData.isNull();
        }
    }

    @Override
    public float getFloat(int columnIndex) throws SQLException {
        checkClosedAndThrowException();

        SOQOLColumnData columnData = columns.getColumnData(columnIndex);

        try {
            return columnData.getAsFloat();
        } finally {
            wasNull = columnData.isNull();
        }
    }

    @Override
    public double getDouble(int columnIndex) throws SQLException {
        checkClosedAndThrowException();

        SOQOLColumnData columnData = columns.getColumnData(columnIndex);

        try {
            return columnData.getAsDouble();
        } finally {
            wasNull = columnData.isNull();
        }
    }

    /**
     * Without a scale argument, scale handling is left to getAsBigDecimal(); the
     * getBigDecimal(int, int) overload passes the caller's scale instead.
     */
    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        checkClosedAndThrowException();

        SOQOLColumnData columnData = columns.getColumnData(columnIndex);

        try {
            return columnData.getAsBigDecimal();
        } finally {
            wasNull = columnData.isNull();
        }
    }

    @Override
    public byte[] getBytes(int columnIndex) throws SQLException {
        checkClosedAndThrowException();

        SOQOLColumnData columnData = columns.getColumnData(columnIndex);

        try {
            return columnData.getAsBytes();
        } finally {
            wasNull = columnData.isNull();
        }
    }

    /**
     * Uses a fresh Calendar.getInstance(), that is the JVM's default time zone and locale, as the
     * conversion calendar; getTime and getTimestamp below do the same.
     */
    @Override
    public Date getDate(int columnIndex) throws SQLException {
        return getDate(columnIndex, Calendar.getInstance());
    }

    @Override
    public Time getTime(int columnIndex) throws SQLException {
        return getTime(columnIndex, Calendar.getInstance());
    }

    @Override
    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        return getTimestamp(columnIndex, Calendar.getInstance());
    }

    /**
     * ASCII and Unicode streams return the same bytes as getBinaryStream; no character conversion
     * happens at this level.
     */
    @Override
    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        return getBinaryStream(columnIndex);
    }

    @Override
    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        return getBinaryStream(columnIndex);
    }

    @Override
    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        checkClosedAndThrowException();

        SOQOLColumnData columnData = columns.getColumnData(columnIndex);

        try {
            return columnData.getAsBinaryStream();
        } finally {
            wasNull = columnData.isNull();
        }
    }

    /**
     * Label getters pass the index from getColumnIdxByLabel straight to the index form, without
     * the idx <= 0 check that findColumn applies, so an unknown label reaches the index getter
     * with whatever index the lookup returned.
     */
    @Override
    public String getString(String columnLabel) throws SQLException {
        return getString(columns.getColumnIdxByLabel(columnLabel));
    }

    @Override
    public boolean getBoolean(String columnLabel) throws SQLException {
        return getBoolean(columns.getColumnIdxByLabel(columnLabel));
    }

    @Override
    public byte getByte(String columnLabel) throws SQLException {
        return getByte(columns.getColumnIdxByLabel(columnLabel));
    }

    @Override
    public short getShort(String columnLabel) throws SQLException {
        return getShort(columns.getColumnIdxByLabel(columnLabel));
    }

    @Override
    public int getInt(String columnLabel) throws SQLException {
        return getInt(columns.getColumnIdxByLabel(columnLabel));
    }

    @Override
    public long getLong(String columnLabel) throws SQLException {
        return getLong(columns.getColumnIdxByLabel(columnLabel));
    }

    @Override
    public float getFloat(String columnLabel) throws SQLException {
        return getFloat(columns.getColumnIdxByLabel(columnLabel));
    }

    @Override
    public double getDouble(String columnLabel) throws SQLException {
        return getDouble(columns.getColumnIdxByLabel(columnLabel));
    }

    /**
     * Keeps the caller's scale by delegating to getBigDecimal(int, int) instead of the unscaled
     * form.
     */
    @Override
    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
        return getBigDecimal(columns.getColumnIdxByLabel(columnLabel), scale);
    }

    @Override
    public byte[] getBytes(String columnLabel) throws SQLException {
        return getBytes(columns.getColumnIdxByLabel(columnLabel));
    }

    @Override
    public Date getDate(String columnLabel) throws SQLException {
        return getDate(columns.getColumnIdxByLabel(columnLabel));
    }

    @Override
    public Time getTime(String columnLabel) throws SQLException {
        return getTime(columns.getColumnIdxByLabel(columnLabel));
    }

    @Override
    public Timestamp getTimestamp(String columnLabel) throws SQLException {
        return getTimestamp(columns.getColumnIdxByLabel(columnLabel));
    }

    @Override
    public InputStream getAsciiStream(String columnLabel) throws SQLException {
        return getAsciiStream(columns.getColumnIdxByLabel(columnLabel));
    }

    @Override
    public InputStream getUnicodeStream(String columnLabel) throws SQLException {
        return getUnicodeStream(columns.getColumnIdxByLabel(columnLabel));
    }

    @Override
    public InputStream getBinaryStream(String columnLabel) throws SQLException {
        return getBinaryStream(columns.getColumnIdxByLabel(columnLabel));
    }

    /**
     * No warnings are collected; getWarnings returns null even on a closed result set, and
     * clearWarnings has nothing to clear.
     */
    @Override
    public SQLWarning getWarnings() throws SQLException {
        return null;
    }

    @Override
    public void clearWarnings() throws SQLException {
    }

    /**
     * Named cursors are not exposed; the exception carries SQLState HYC00, the standard code for
     * an optional feature that is not implemented.
     */
    @Override
    public String getCursorName() throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::getCursorName: not supported", "HYC00");
    }

    /**
     * Returns the metadata built in initColumnData; each call returns that same instance.
     */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        checkClosedAndThrowException();

        return getSOQOLMetaData();
    }

    /**
     * Chooses the Java class from the column's SOQOL SQL type and delegates to getObject(int,
     * Class), which also records wasNull.
     */
    @Override
    public Object getObject(int columnIndex) throws SQLException {
        checkClosedAndThrowException();

        final SOQOLColumnMetaData columnMetaData = getSOQOLMetaData().getColumnMetaData(columnIndex);
        // When no metadata exists for the index, a null class is passed on and the outcome is left
        // to SOQOLObjectDataGetter.
        final Class<?> dstClass = columnMetaData != null ? columnMetaData.getSOQOLJDBCType().getSOQOLSQLType().getClazz() : null;

        return getObject(columnIndex, dstClass);
    }

    @Override
    public Object getObject(String columnLabel) throws SQLException {
        return getObject(columns.getColumnIdxByLabel(columnLabel));
    }

    /**
     * Unlike the label getters, this checks the resolved index: a value of 0 or less is handed to
     * the exception helper with SOQOL_COLUMN_LABEL.
     */
    @Override
    public int findColumn(String columnLabel) throws SQLException {
        checkClosedAndThrowException();

        int idx = columns.getColumnIdxByLabel(columnLabel);

        if (idx <= 0) {
            // The label is appended to the error context so the failing name appears in the
            // message.
            SOQOLExceptionUtils.checkAndThrowException(SOQOL_COLUMN_LABEL, SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_COLUMN_LABEL), this, null, "columnLabel:" + columnLabel);
        }

        return idx;
    }

    @Override
    public Reader getCharacterStream(int columnIndex) throws SQLException {
        checkClosedAndThrowException();

        SOQOLColumnData columnData = columns.getColumnData(columnIndex);

        try {
            return columnData.getAsCharacterStream();
        } finally {
            wasNull = columnData.isNull();
        }
    }

    @Override
    public Reader getCharacterStream(String columnLabel) throws SQLException {
        return getCharacterStream(columns.getColumnIdxByLabel(columnLabel));
    }

    /**
     * Scaled read; the scale is passed to getAsBigDecimal(scale) unchanged, and wasNull is set in
     * finally like the other getters.
     */
    @Override
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        checkClosedAndThrowException();

        SOQOLColumnData columnData = columns.getColumnData(columnIndex);

        try {
            return columnData.getAsBigDecimal(scale);
        } finally {
            wasNull = columnData.isNull();
        }
    }

    @Override
    public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
        return getBigDecimal(columns.getColumnIdxByLabel(columnLabel));
    }

    /**
     * Position queries and cursor moves are unsupported, consistent with getType reporting
     * TYPE_FORWARD_ONLY; each throws with SQLState HYC00 without checking the closed flag.
     */
    @Override
    public boolean isBeforeFirst() throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::isBeforeFirst: not supported", "HYC00");
    }

    @Override
    public boolean isAfterLast() throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::isAfterLast: not supported", "HYC00");
    }

    @Override
    public boolean isFirst() throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::isFirst: not supported", "HYC00");
    }

    @Override
    public boolean isLast() throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::isLast: not supported", "HYC00");
    }

    @Override
    public void beforeFirst() throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::beforeFirst: not supported", "HYC00");
    }

    @Override
    public void afterLast() throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::afterLast: not supported", "HYC00");
    }

    @Override
    public boolean first() throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::first: not supported", "HYC00");
    }

    @Override
    public boolean last() throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::last: not supported", "HYC00");
    }

    @Override
    public int getRow() throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::getRow: not supported", "HYC00");
    }

    @Override
    public boolean absolute(int row) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::absolute: not supported", "HYC00");
    }

    @Override
    public boolean relative(int rows) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::relative: not supported", "HYC00");
    }

    @Override
    public boolean previous() throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::previous: not supported", "HYC00");
    }

    /**
     * FETCH_FORWARD is the only direction; setFetchDirection accepts that value silently and
     * rejects every other one.
     */
    @Override
    public int getFetchDirection() throws SQLException {
        checkClosedAndThrowException();

        return ResultSet.FETCH_FORWARD;
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException {
        checkClosedAndThrowException();

        if (direction != ResultSet.FETCH_FORWARD) {
            throw new SQLFeatureNotSupportedException("ResultSet::setFetchDirection(" + direction + ") is not supported", "HYC00");
        }
    }

    @Override
    public int getFetchSize() throws SQLException {
        checkClosedAndThrowException();

        return fetchSize;
    }

    /**
     * Non-positive sizes are rejected: setFetchSize(0) throws, while setFetchSize(50) stores 50
     * for getFetchSize.
     */
    @Override
    public void setFetchSize(int rows) throws SQLException {
        checkClosedAndThrowException();

        if (rows <= 0) {
            throw new SQLFeatureNotSupportedException("ResultSet::setFetchSize(" + rows + ") is not supported", "HYC00");
        }

        fetchSize = rows;
    }

    /**
     * Type, concurrency and holdability are fixed constants; only the closed check can make these
     * calls fail.
     */
    @Override
    public int getType() throws SQLException {
        checkClosedAndThrowException();

        return ResultSet.TYPE_FORWARD_ONLY;
    }

    @Override
    public int getConcurrency() throws SQLException {
        checkClosedAndThrowException();

        return ResultSet.CONCUR_READ_ONLY;
    }

    /**
     * Row change detection and all update methods throw, matching the CONCUR_READ_ONLY value
     * returned by getConcurrency.
     */
    @Override
    public boolean rowUpdated() throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::rowUpdated: not supported", "HYC00");
    }

    @Override
    public boolean rowInserted() throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::rowInserted: not supported", "HYC00");
    }

    @Override
    public boolean rowDeleted() throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::rowDeleted: not supported", "HYC00");
    }

    @Override
    public void updateNull(int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateNull: not supported", "HYC00");
    }

    @Override
    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateBoolean: not supported", "HYC00");
    }

    @Override
    public void updateByte(int columnIndex, byte x) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateByte: not supported", "HYC00");
    }

    @Override
    public void updateShort(int columnIndex, short x) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateShort: not supported", "HYC00");
    }

    @Override
    public void updateInt(int columnIndex, int x) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateInt: not supported", "HYC00");
    }

    @Override
    public void updateLong(int columnIndex, long x) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateLong: not supported", "HYC00");
    }

    @Override
    public void updateFloat(int columnIndex, float x) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateFloat: not supported", "HYC00");
    }

    @Override
    public void updateDouble(int columnIndex, double x) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateDouble: not supported", "HYC00");
    }

    @Override
    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateBigDecimal: not supported", "HYC00");
    }

    @Override
    public void updateString(int columnIndex, String x) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateString: not supported", "HYC00");
    }

    @Override
    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateString: not supported", "HYC00");
    }

    @Override
    public void updateDate(int columnIndex, Date x) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateDate: not supported", "HYC00");
    }

    @Override
    public void updateTime(int columnIndex, Time x) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateTime: not supported", "HYC00");
    }

    @Override
    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateTimestamp: not supported", "HYC00");
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateAsciiStream: not supported", "HYC00");
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateBinaryStream: not supported", "HYC00");
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateCharacterStream: not supported", "HYC00");
    }

    @Override
    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateObject: not supported", "HYC00");
    }

    @Override
    public void updateObject(int columnIndex, Object x) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateObject: not supported", "HYC00");
    }

    @Override
    public void updateNull(String columnLabel) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateNull: not supported", "HYC00");
    }

    @Override
    public void updateBoolean(String columnLabel, boolean x) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateBoolean: not supported", "HYC00");
    }

    @Override
    public void updateByte(String columnLabel, byte x) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateByte: not supported", "HYC00");
    }

    @Override
    public void updateShort(String columnLabel, short x) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateShort: not supported", "HYC00");
    }

    @Override
    public void updateInt(String columnLabel, int x) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateInt: not supported", "HYC00");
    }

    @Override
    public void updateLong(String columnLabel, long x) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateLong: not supported", "HYC00");
    }

    @Override
    public void updateFloat(String columnLabel, float x) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateFloat: not supported", "HYC00");
    }

    @Override
    public void updateDouble(String columnLabel, double x) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateDouble: not supported", "HYC00");
    }

    @Override
    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateBigDecimal: not supported", "HYC00");
    }

    @Override
    public void updateString(String columnLabel, String x) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateString: not supported", "HYC00");
    }

    @Override
    public void updateBytes(String columnLabel, byte[] x) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateBytes: not supported", "HYC00");
    }

    @Override
    public void updateDate(String columnLabel, Date x) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateDate: not supported", "HYC00");
    }

    @Override
    public void updateTime(String columnLabel, Time x) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateTime: not supported", "HYC00");
    }

    @Override
    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateTimestamp: not supported", "HYC00");
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateAsciiStream: not supported", "HYC00");
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateBinaryStream: not supported", "HYC00");
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateCharacterStream: not supported", "HYC00");
    }

    @Override
    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateObject: not supported", "HYC00");
    }

    @Override
    public void updateObject(String columnLabel, Object x) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateObject: not supported", "HYC00");
    }

    @Override
    public void insertRow() throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::insertRow: not supported", "HYC00");
    }

    @Override
    public void updateRow() throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateRow: not supported", "HYC00");
    }

    @Override
    public void deleteRow() throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::deleteRow: not supported", "HYC00");
    }

    @Override
    public void refreshRow() throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::refreshRow: not supported", "HYC00");
    }

    @Override
    public void cancelRowUpdates() throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::cancelRowUpdates: not supported", "HYC00");
    }

    @Override
    public void moveToInsertRow() throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::moveToInsertRow: not supported", "HYC00");
    }

    @Override
    public void moveToCurrentRow() throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::moveToCurrentRow: not supported", "HYC00");
    }

    /**
     * Returns the statement given to the constructor, after the closed check.
     */
    @Override
    public Statement getStatement() throws SQLException {
        checkClosedAndThrowException();

        return statement;
    }

    /**
     * Looks the column's SQL type name up in the caller's map and falls back to the type's default
     * class. For example, if the type name is T and the map holds T mapped to String.class, the
     * value is read as String; with a null map or no entry for T the default class is used.
     */
    @Override
    public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
        checkClosedAndThrowException();

        final SOQOLColumnMetaData columnMetaData = getSOQOLMetaData().getColumnMetaData(columnIndex);
        final SOQOLConstants.SOQOLJdbcType jdbcType = columnMetaData != null ? columnMetaData.getSOQOLJDBCType() : null;
        // typeName is the key looked up in the caller's map.
        final String typeName = jdbcType != null ? jdbcType.getSOQOLSQLType().getTypeName() : null;
        // A column without metadata gets no class; getObject then reports the bad index.
        final Class<?> dstClazz = jdbcType == null ? null : map != null ? map.getOrDefault(typeName, jdbcType.getSOQOLSQLType().getClazz()) : jdbcType.getSOQOLSQLType().getClazz();

        return getObject(columnIndex, dstClazz);
    }

    /**
     * Unsupported methods from here to the end of the class throw with a message only, without the
     * HYC00 SQLState used above.
     */
    @Override
    public Ref getRef(int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::getRef: not supported");
    }

    @Override
    public Blob getBlob(int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::getBlob: not supported");
    }

    @Override
    public Clob getClob(int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::getClob: not supported");
    }

    @Override
    public Array getArray(int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::getArray: not supported");
    }

    @Override
    public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
        return getObject(columns.getColumnIdxByLabel(columnLabel), map);
    }

    @Override
    public Ref getRef(String columnLabel) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::getRef: not supported");
    }

    @Override
    public Blob getBlob(String columnLabel) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::Blob: not supported");
    }

    @Override
    public Clob getClob(String columnLabel) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::getClob: not supported");
    }

    @Override
    public Array getArray(String columnLabel) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::getArray: not supported");
    }

    /**
     * The caller's calendar is passed to getAsDate unchanged; getDate(int) supplies a default one.
     */
    @Override
    public Date getDate(int columnIndex, Calendar calendar) throws SQLException {
        checkClosedAndThrowException();

        SOQOLColumnData columnData = columns.getColumnData(columnIndex);

        try {
            return columnData.getAsDate(calendar);
        } finally {
            wasNull = columnData.isNull();
        }
    }

    @Override
    public Date getDate(String columnLabel, Calendar calendar) throws SQLException {
        return getDate(columns.getColumnIdxByLabel(columnLabel), calendar);
    }

    @Override
    public Time getTime(int columnIndex, Calendar calendar) throws SQLException {
        checkClosedAndThrowException();

        SOQOLColumnData columnData = columns.getColumnData(columnIndex);

        try {
            return columnData.getAsTime(calendar);
        } finally {
            wasNull = columnData.isNull();
        }
    }

    @Override
    public Time getTime(String columnLabel, Calendar calendar) throws SQLException {
        return getTime(columns.getColumnIdxByLabel(columnLabel), calendar);
    }

    @Override
    public Timestamp getTimestamp(int columnIndex, Calendar calendar) throws SQLException {
        checkClosedAndThrowException();

        SOQOLColumnData columnData = columns.getColumnData(columnIndex);

        try {
            return columnData.getAsTimestamp(calendar);
        } finally {
            wasNull = columnData.isNull();
        }
    }

    @Override
    public Timestamp getTimestamp(String columnLabel, Calendar calendar) throws SQLException {
        return getTimestamp(columns.getColumnIdxByLabel(columnLabel), calendar);
    }

    @Override
    public URL getURL(int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::getURL: not supported");
    }

    @Override
    public URL getURL(String columnLabel) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::getURL: not supported");
    }

    @Override
    public void updateRef(int columnIndex, Ref x) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateRef: not supported");
    }

    @Override
    public void updateRef(String columnLabel, Ref x) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateRef: not supported");
    }

    @Override
    public void updateBlob(int columnIndex, Blob x) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateBlob: not supported");
    }

    @Override
    public void updateBlob(String columnLabel, Blob x) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateBlob: not supported");
    }

    @Override
    public void updateClob(int columnIndex, Clob x) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateClob: not supported");
    }

    @Override
    public void updateClob(String columnLabel, Clob x) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateClob: not supported");
    }

    @Override
    public void updateArray(int columnIndex, Array x) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateArray: not supported");
    }

    @Override
    public void updateArray(String columnLabel, Array x) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateArray: not supported");
    }

    /**
     * Row ids are read from the column holder like any other value, so reading is supported while
     * updateRowId is not.
     */
    @Override
    public RowId getRowId(int columnIndex) throws SQLException {
        checkClosedAndThrowException();

        SOQOLColumnData columnData = columns.getColumnData(columnIndex);

        try {
            return columnData.getAsRowId();
        } finally {
            wasNull = columnData.isNull();
        }
    }

    @Override
    public RowId getRowId(String columnLabel) throws SQLException {
        return getRowId(columns.getColumnIdxByLabel(columnLabel));
    }

    @Override
    public void updateRowId(int columnIndex, RowId x) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateRowId: not supported");
    }

    @Override
    public void updateRowId(String columnLabel, RowId x) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateRowId: not supported");
    }

    /**
     * Holdability is reported as a constant; nothing in this class reacts to commits.
     */
    @Override
    public int getHoldability() throws SQLException {
        checkClosedAndThrowException();

        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    /**
     * Reads the flag set by setHandle; unlike the JDBC getters it does not throw when closed,
     * which lets close() use it as a guard.
     */
    @Override
    public boolean isClosed() {
        return isClosed.get();
    }

    @Override
    public void updateNString(int columnIndex, String nString) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateNString: not supported");

    }

    @Override
    public void updateNString(String columnLabel, String nString) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateNString: not supported");

    }

    @Override
    public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateNClob: not supported");

    }

    @Override
    public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateNClob: not supported");

    }

    @Override
    public NClob getNClob(int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::getNClob: not supported");
    }

    @Override
    public NClob getNClob(String columnLabel) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::getNClob: not supported");
    }

    @Override
    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::getSQLXML: not supported");
    }

    @Override
    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::getSQLXML: not supported");
    }

    @Override
    public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateSQLXML: not supported");

    }

    @Override
    public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateSQLXML: not supported");
    }

    /**
     * National-character reads reuse the ordinary string and character-stream paths; no separate
     * charset handling is applied here.
     */
    @Override
    public String getNString(int columnIndex) throws SQLException {
        return getString(columnIndex);
    }

    @Override
    public String getNString(String columnLabel) throws SQLException {
        return getString(columnLabel);
    }

    @Override
    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        return getCharacterStream(columnIndex);
    }

    @Override
    public Reader getNCharacterStream(String columnLabel) throws SQLException {
        return getCharacterStream(columnLabel);
    }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateNCharacterStream: not supported");

    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateNCharacterStream: not supported");

    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateAsciiStream: not supported");

    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateBinaryStream: not supported");

    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateCharacterStream: not supported");

    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateAsciiStream: not supported");

    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateBinaryStream: not supported");

    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateCharacterStream: not supported");

    }

    @Override
    public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateBlob: not supported");

    }

    @Override
    public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateBlob: not supported");

    }

    @Override
    public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateClob: not supported");

    }

    @Override
    public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateClob: not supported");

    }

    @Override
    public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateNClob: not supported");

    }

    @Override
    public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateNClob: not supported");

    }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateNCharacterStream: not supported");

    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateNCharacterStream: not supported");

    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateAsciiStream: not supported");

    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateBinaryStream: not supported");

    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateCharacterStream: not supported");

    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateAsciiStream: not supported");

    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateBinaryStream: not supported");

    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::SQLFeatureNotSupportedException: not supported");

    }

    @Override
    public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateBlob: not supported");

    }

    @Override
    public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateBlob: not supported");

    }

    @Override
    public void updateClob(int columnIndex, Reader reader) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateClob: not supported");

    }

    @Override
    public void updateClob(String columnLabel, Reader reader) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateClob: not supported");

    }

    @Override
    public void updateNClob(int columnIndex, Reader reader) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateNClob: not supported");

    }

    @Override
    public void updateNClob(String columnLabel, Reader reader) throws SQLException {
        throw new SQLFeatureNotSupportedException("ResultSet::updateNClob: not supported");

    }

    /**
     * Conversion is delegated to SOQOLObjectDataGetter. wasNull is set after getData returns
     * rather than in a finally block, so if getData throws the flag keeps its previous value.
     */
    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        checkClosedAndThrowException();

        SOQOLColumnData columnData = columns.getColumnData(columnIndex);

        T obj = SOQOLObjectDataGetter.getData(columnData, type);

        wasNull = columnData.isNull();
        // A SQL NULL yields null whatever getData returned.
        return wasNull ? null : obj;
    }

    @Override
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        return getObject(columns.getColumnIdxByLabel(columnLabel), type);
    }

    /**
     * unwrap is delegated to SOQOLWrapperUtils; isWrapperFor only checks whether iface is
     * assignable from this object's runtime class.
     */
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return SOQOLWrapperUtils.unwrap(iface, this);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return iface.isAssignableFrom(getClass());
    }

    /**
     * Reads under this object's monitor, the same lock freeHandle and setHandle take.
     */
    @Override
    public byte[] getHandle() {
        synchronized (this) {
            return rsHandle;
        }
    }

    /**
     * Changing the handle also sets the closed flag: null marks the result set closed, any
     * non-null handle marks it open. Both writes happen under one lock, so a reader holding the
     * lock sees a matching pair.
     */
    @Override
    public void setHandle(byte[] handle) {
        synchronized (this) {
            isClosed.set(handle == null);
            rsHandle = handle;
        }
    }

    /**
     * The null check and the native free run under one lock, so two concurrent calls cannot free
     * the same handle twice; the nested getHandle and setHandle calls re-enter the same monitor.
     * setHandle(null) then marks the result set closed.
     */
    @Override
    public void freeHandle() {
        synchronized(this) {
            if (getHandle() != null) {
                jdbcLibHolder.freeHandle(getHandle());
                setHandle(null);
            }
        }
    }

    /**
     * Releases registered children through SOQOLUtils.onFree, then the native handle. Unlike
     * close(), it neither resets the row counters nor unregisters from the statement.
     */
    @Override
    public void free() {
        SOQOLUtils.onFree(autoCloseables);
        freeHandle();
    }

    @Override
    public String toString() {
        return objId;
    }

    /**
     * Builds the metadata before the columns because SOQOLColumnsImpl takes that metadata
     * instance; bindColumns then receives the statement's native handle and this result set.
     */
    private void initColumnData() throws SQLException {
        metaData = new SOQOLResultSetMetaDataImpl(jdbcLibHolder, charset);
        columns = new SOQOLColumnsImpl(jdbcLibHolder, this, metaData);
        final SOQOLErrorHolder errorHolder = SOQOLErrorHolderFactory.createErrorHolder();

        // The bind's return code is checked under the same ERR_GET_RESULTSET message that next()
        // uses for fetch errors.
        int retCode = jdbcLibHolder.bindColumns(statement.getHandle(), this, errorHolder);
        try {
            SOQOLExceptionUtils.checkAndThrowException(retCode, SOQOLExceptionUtils.ErrorMessage.ERR_GET_RESULTSET, this, errorHolder);
        } finally {
            // On a negative code the finally block frees whatever handle this result set holds
            // while the exception propagates, and the statement forgets this result set. If no
            // handle is held, freeHandle does nothing.
            if (retCode < 0) {
                freeHandle();
                statement.onCloseChildClosable(this);
            }
        }
    }

    /**
     * Runs first in close(): it zeroes maxRows and readRows and asks SOQOLUtils to close
     * registered children of all types. The rowCount that close() logs is read before this reset,
     * so it still shows the rows fetched.
     */
    private void onClose() {
        if (SOQOLLogging.isLoggable(Level.FINE)) {
            SOQOLLogging.fine(String.format("%s onClose ...", objId));
        }

        maxRows = 0;
        readRows = 0;
        SOQOLUtils.onClose(autoCloseables, new AutoCloseableType[]{AutoCloseableType.ALL}, objId);

        if (SOQOLLogging.isLoggable(Level.FINE)) {
            SOQOLLogging.fine(String.format("%s onClosed.", objId));
        }
    }

    /**
     * Shared guard for the JDBC methods: when closed, it hands SOQOL_RESULTSET_CLOSED and its
     * driver message to the exception helper, with no native error holder.
     */
    private void checkClosedAndThrowException() throws SQLException {
        if (isClosed()) {
            SOQOLExceptionUtils.checkAndThrowException(SOQOL_RESULTSET_CLOSED, SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_RESULTSET_CLOSED), this, null);
        }
    }

}

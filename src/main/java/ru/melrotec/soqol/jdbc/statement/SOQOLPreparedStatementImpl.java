/*
 * Implements a JDBC prepared statement that translates its SQL once, through the native library,
 * and then binds parameters to the translated handle. The public constructor optionally runs
 * escape processing and translates the SQL. It then fills the parameter metadata into
 * `bindParams`, all under the connection lock. Each setter logs at FINE, checks that the statement
 * is open and writes into the current `bindParams` set. `addBatch` moves that set into `batchData`
 * and starts a fresh one, which `executeBatchItem` later binds and executes item by item.
 * `fillParams`, `getBatchSize`, `executeBatchItem`, `_clearBatch` and `freeHandle` are overrides
 * the statement base class works with, sharing the `bindParams` and `batchData` state.
 */
package ru.melrotec.soqol.jdbc.statement;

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
import java.sql.ParameterMetaData;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Level;

import ru.melrotec.soqol.jdbc.api.SOQOLBindParam;
import ru.melrotec.soqol.jdbc.api.SOQOLBindParams;
import ru.melrotec.soqol.jdbc.api.SOQOLClientInfo;
import ru.melrotec.soqol.jdbc.api.SOQOLConnection;
import ru.melrotec.soqol.jdbc.api.SOQOLErrorHolder;
import ru.melrotec.soqol.jdbc.api.SOQOLJDBCLib;
import ru.melrotec.soqol.jdbc.api.SOQOLPreparedStatement;
import ru.melrotec.soqol.jdbc.binding.SOQOLBindParamsImpl;
import ru.melrotec.soqol.jdbc.error.SOQOLErrorHolderFactory;
import ru.melrotec.soqol.jdbc.utils.SOQOLUtils;
import ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils;
import ru.melrotec.soqol.jdbc.utils.logging.SOQOLLogging;
import ru.melrotec.soqol.jdbc.utils.processor.EscapeProcessor;
import ru.melrotec.soqol.jdbc.utils.typeconv.SOQOLObjectDataSetter;

/**
 * Parameter state lives in two places: the set being filled now, and the sets already queued for a
 * batch.
 */
public class SOQOLPreparedStatementImpl extends SOQOLStatementImpl implements SOQOLPreparedStatement {

    /**
     * Holds the parameter sets queued by addBatch, in order; a list position is the batchItemIdx
     * that executeBatchItem binds, and _clearBatch closes and empties the list.
     */
    private final List<SOQOLBindParams> batchData = new ArrayList<>(0);
    /**
     * The set every setter writes to; addBatch replaces it with a new object, so any reference to
     * the old one then points at a queued batch row.
     */
    protected SOQOLBindParams bindParams;

    /**
     * Builds the base statement and an empty parameter set bound to this statement and charset,
     * without translating any SQL; callers must translate before binding.
     */
    protected SOQOLPreparedStatementImpl(SOQOLJDBCLib jdbcLibHolder, SOQOLConnection connection, SOQOLClientInfo clientInfo, Charset charset)
            throws SQLException {
        super(jdbcLibHolder, connection, clientInfo, charset);
        bindParams = new SOQOLBindParamsImpl(jdbcLibHolder, this, charset);
    }

    /**
     * A null sql is sent to translation as an empty byte array, and any non-null sql is encoded
     * with the statement's charset.
     */
    public SOQOLPreparedStatementImpl(SOQOLJDBCLib jdbcLibHolder, SOQOLConnection connection, SOQOLClientInfo clientInfo, Charset charset, String sql) throws SQLException {
        this(jdbcLibHolder, connection, clientInfo, charset);
        // With no native handle from the base constructor there is nothing to translate, so the
        // object is returned without translated SQL or parameter metadata.
        if (getHandle() == null)
            return;
        // Escape processing runs only on non-null SQL and only when the statement has it enabled;
        // otherwise the text goes to the native library as given.
        if (sql != null && isEscapeProcessing())
            sql = EscapeProcessor.process(sql, true);
        if (SOQOLLogging.isLoggable(Level.INFO))
            SOQOLLogging.info(String.format("%s translate: %s.", getObjectId(), sql != null ? sql : "<null>"));
        SOQOLErrorHolder errorHolder = SOQOLErrorHolderFactory.createErrorHolder();
        int retCode;
        // Translation and parameter-metadata filling run under the connection lock, so no other
        // native call on the same connection can come between them. A translate failure frees the
        // handle and throws at once, before any metadata is read.
        synchronized (getConnection()) {
            retCode = jdbcLibHolder.translateStatement(getHandle(), sql != null ? sql.getBytes(charset) : new byte[0], errorHolder);
            if (retCode < 0)
                freeHandle();
            SOQOLExceptionUtils.checkAndThrowException(retCode, SOQOLExceptionUtils.ErrorMessage.ERR_TRANSLATE_STATEMENT, this, errorHolder, getObjectId());
            // A fresh parameter set has no metadata until this call fills it; its code is checked
            // only after the lock is released.
            retCode = jdbcLibHolder.fillStatementParamsMetaData(getHandle(), bindParams, errorHolder);
        }
        try {
            // When checkServerIsDown reports the code, no exception is thrown, so the constructor
            // can return normally even though metadata filling failed.
            if (!SOQOLUtils.checkServerIsDown(retCode)) {
                SOQOLExceptionUtils.checkAndThrowException(retCode, SOQOLExceptionUtils.ErrorMessage.ERR_TRANSLATE_STATEMENT, this, errorHolder, getObjectId());
            }
        } finally {
            // Runs whether or not the check threw, so a negative metadata code always frees both
            // the parameter handle and the statement handle, including the server-down case.
            if (retCode < 0) {
                freeHandle();
            }
        }

    }

    @Override
    public void close() throws SQLException {
        super.close();
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        // Passes null SQL so the base class runs the statement translated in the constructor
        // rather than new text.
        return super.executeQuery(null);
    }

    @Override
    public boolean execute() throws SQLException {
        return super.execute(null);
    }

    @Override
    public int executeUpdate() throws SQLException {
        return super.executeUpdate(null);
    }

    @Override
    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        // The isLoggable guard keeps String.format from running when FINE is off; the same pattern
        // repeats in every setter.
        if (SOQOLLogging.isLoggable(Level.FINE))
            SOQOLLogging.fine(String.format("%s parameterIndex: %d, sqlType: %d.", getObjectId(), parameterIndex, sqlType));
        // A closed statement throws here before the parameter set is touched.
        checkClosedAndThrowException();
        bindParams.setAsNull(parameterIndex, sqlType);
    }

    @Override
    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
        if (SOQOLLogging.isLoggable(Level.FINE))
            SOQOLLogging.fine(String.format("%s parameterIndex: %d, value: %s.", getObjectId(), parameterIndex, x ? "true" : "false"));
        checkClosedAndThrowException();
        bindParams.setAsBoolean(parameterIndex, x);
    }

    @Override
    public void setByte(int parameterIndex, byte x) throws SQLException {
        if (SOQOLLogging.isLoggable(Level.FINE))
            SOQOLLogging.fine(String.format("%s parameterIndex: %d, value: %d.", getObjectId(), parameterIndex, x));
        checkClosedAndThrowException();
        bindParams.setAsByte(parameterIndex, x);
    }

    @Override
    public void setShort(int parameterIndex, short x) throws SQLException {
        if (SOQOLLogging.isLoggable(Level.FINE))
            SOQOLLogging.fine(String.format("%s parameterIndex: %d, value: %d.", getObjectId(), parameterIndex, x));
        checkClosedAndThrowException();
        bindParams.setAsShort(parameterIndex, x);
    }

    @Override
    public void setInt(int parameterIndex, int x) throws SQLException {
        if (SOQOLLogging.isLoggable(Level.FINE))
            SOQOLLogging.fine(String.format("%s parameterIndex: %d, value: %d.", getObjectId(), parameterIndex, x));
        checkClosedAndThrowException();
        bindParams.setAsInt(parameterIndex, x);
    }

    @Override
    public void setLong(int parameterIndex, long x) throws SQLException {
        if (SOQOLLogging.isLoggable(Level.FINE))
            SOQOLLogging.fine(String.format("%s parameterIndex: %d, value: %d.", getObjectId(), parameterIndex, x));
        checkClosedAndThrowException();
        bindParams.setAsLong(parameterIndex, x);
    }

    @Override
    public void setFloat(int parameterIndex, float x) throws SQLException {
        // Logged with %e, so 1.5f appears in scientific notation as 1.500000e+00.
        if (SOQOLLogging.isLoggable(Level.FINE))
            SOQOLLogging.fine(String.format("%s parameterIndex: %d, value: %e.", getObjectId(), parameterIndex, x));
        checkClosedAndThrowException();
        bindParams.setAsFloat(parameterIndex, x);
    }

    @Override
    public void setDouble(int parameterIndex, double x) throws SQLException {
        if (SOQOLLogging.isLoggable(Level.FINE))
            SOQOLLogging.fine(String.format("%s parameterIndex: %d, value: %e.", getObjectId(), parameterIndex, x));
        checkClosedAndThrowException();
        bindParams.setAsDouble(parameterIndex, x);
    }

    @Override
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
        // toEngineeringString keeps exponents a multiple of three in the log, for example 1.2E+4
        // becomes 12E+3.
        if (SOQOLLogging.isLoggable(Level.FINE))
            SOQOLLogging.fine(String.format("%s parameterIndex: %d, value: %s.", getObjectId(), parameterIndex, x != null ? x.toEngineeringString() : "null"));
        checkClosedAndThrowException();
        bindParams.setAsBigDecimal(parameterIndex, x);
    }

    @Override
    public void setString(int parameterIndex, String x) throws SQLException {
        // Values longer than 1024 characters are cut to their first 1024 and followed by " ... ",
        // while the full length is logged; a 5000-character string logs 1024 characters and length
        // 5000.
        if (SOQOLLogging.isLoggable(Level.FINE))
            SOQOLLogging.fine(String.format("%s parameterIndex: %d, value: %s, length: %d.",
                    getObjectId(), parameterIndex, x != null ? (x.length() > 1024 ? x.substring(0, 1024) + " ... " : x) : "null", x != null ? x.length() : 0));
        checkClosedAndThrowException();
        bindParams.setAsString(parameterIndex, x);
    }

    @Override
    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
        // Only the array length is logged, never the bytes themselves.
        if (SOQOLLogging.isLoggable(Level.FINE))
            SOQOLLogging.fine(String.format("%s parameterIndex: %d, value.length: %s.", getObjectId(), parameterIndex, x != null ? "" + x.length : "null"));
        checkClosedAndThrowException();
        bindParams.setAsBytes(parameterIndex, x);
    }

    @Override
    public void setDate(int parameterIndex, Date x) throws SQLException {
        // Calendar.getInstance() uses the JVM's default time zone and locale, so the date is
        // interpreted in local time.
        setDate(parameterIndex, x, Calendar.getInstance());
    }

    @Override
    public void setTime(int parameterIndex, Time x) throws SQLException {
        // Uses the default-zone calendar, as in setDate.
        setTime(parameterIndex, x, Calendar.getInstance());
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
        // Uses the default-zone calendar, as in setDate.
        setTimestamp(parameterIndex, x, Calendar.getInstance());
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
        if (SOQOLLogging.isLoggable(Level.FINE))
            SOQOLLogging.fine(String.format("%s parameterIndex: %d, value: %s.", getObjectId(), parameterIndex, x != null ? x.getClass().getName() : "null"));
        checkClosedAndThrowException();
        // ASCII streams go down the binary-stream path, with the bytes passed unchanged and the
        // int length widened to long.
        bindParams.setAsBinaryStream(parameterIndex, x, (long)length);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
        if (SOQOLLogging.isLoggable(Level.FINE))
            SOQOLLogging.fine(String.format("%s parameterIndex: %d, value: %s.", getObjectId(), parameterIndex, x != null ? x.getClass().getName() : "null"));
        checkClosedAndThrowException();
        // Unicode streams also take the binary-stream path with no character decoding here.
        bindParams.setAsBinaryStream(parameterIndex, x, (long)length);
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
        if (SOQOLLogging.isLoggable(Level.FINE))
            SOQOLLogging.fine(String.format("%s parameterIndex: %d, value: %s.", getObjectId(), parameterIndex, x != null ? x.getClass().getName() : "null"));
        checkClosedAndThrowException();
        bindParams.setAsBinaryStream(parameterIndex, x, (long)length);
    }

    @Override
    public void clearParameters() throws SQLException {
        if (SOQOLLogging.isLoggable(Level.FINE))
            SOQOLLogging.fine(String.format("%s clearParameters", getObjectId()));
        checkClosedAndThrowException();
        bindParams.clearParams();
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
        // A scale or length of 0 is passed when the caller gives none.
        setObject(parameterIndex, x, targetSqlType, 0);
    }

    @Override
    public void setObject(int parameterIndex, Object x) throws SQLException {
        if (SOQOLLogging.isLoggable(Level.FINE))
            SOQOLLogging.fine(String.format("%s parameterIndex: %d, value: %s.", getObjectId(), parameterIndex, x != null ? x.getClass().getName() : "null"));
        checkClosedAndThrowException();
        // The parameter object is looked up first, and SOQOLObjectDataSetter then picks the
        // binding from the runtime type of x.
        SOQOLBindParam bindParam = bindParams.getParam(parameterIndex);
        SOQOLObjectDataSetter.setData(bindParam, x);
    }

    @Override
    public void addBatch() throws SQLException {
        checkClosedAndThrowException();
        // The current set is queued as it is, so the next line must swap in a new set before any
        // setter runs, or later values would overwrite the queued row.
        batchData.add(bindParams);
        bindParams = new SOQOLBindParamsImpl(jdbcLibHolder, this, charset);
        SOQOLErrorHolder errorHolder = SOQOLErrorHolderFactory.createErrorHolder();
        // The new set needs its own metadata; if this throws, the previous row is already queued
        // and bindParams is left as the new, unfilled set.
        int retCode = jdbcLibHolder.fillStatementParamsMetaData(getHandle(), bindParams, errorHolder);
        SOQOLExceptionUtils.checkAndThrowException(retCode, SOQOLExceptionUtils.ErrorMessage.ERR_PREPARE_BATCH, this, errorHolder, getObjectId());
    }

    @Override
    public void clearBatch() throws SQLException {
        super.clearBatch();
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
        if (SOQOLLogging.isLoggable(Level.FINE))
            SOQOLLogging.fine(String.format("%s parameterIndex: %d, value: %s.", getObjectId(), parameterIndex, reader != null ? reader.getClass().getName() : "null"));
        // Logging happens here and again in the long overload, so one call writes two FINE lines.
        setCharacterStream(parameterIndex, reader, (long)length);
    }

    @Override
    public void setRef(int parameterIndex, Ref x) throws SQLException {
        // The unsupported setters throw with SQLState HYC00, the optional-feature-not-implemented
        // class.
        throw new SQLFeatureNotSupportedException("PreparedStatement::setRef: not supported", "HYC00");
    }

    @Override
    public void setBlob(int parameterIndex, Blob x) throws SQLException {
        if (SOQOLLogging.isLoggable(Level.FINE))
            SOQOLLogging.fine(String.format("%s parameterIndex: %d, value: %s.", getObjectId(), parameterIndex, x != null ? x.getClass().getName() : "null"));
        // The Blob is read through its own binary stream with no length; a null Blob binds a null
        // stream.
        setBinaryStream(parameterIndex, x != null? x.getBinaryStream() : null);
    }

    @Override
    public void setClob(int parameterIndex, Clob x) throws SQLException {
        throw new SQLFeatureNotSupportedException("PreparedStatement::setClob; not supported", "HYC00");
    }

    @Override
    public void setArray(int parameterIndex, Array x) throws SQLException {
        throw new SQLFeatureNotSupportedException("PreparedStatement::setArray: not supported", "HYC00");
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        // Column metadata comes from the current result set, so the method returns null whenever
        // getResultSet returns null.
        ResultSet rs = getResultSet();
        return rs != null ? rs.getMetaData() : null;
    }

    @Override
    public void setDate(int parameterIndex, Date date, Calendar calendar) throws SQLException {
        if (SOQOLLogging.isLoggable(Level.FINE))
            SOQOLLogging.fine(String.format("%s parameterIndex: %d, value: %s.", getObjectId(), parameterIndex, date != null ? date.toString() : "null"));
        checkClosedAndThrowException();
        bindParams.setAsDate(parameterIndex, date, calendar);
    }

    @Override
    public void setTime(int parameterIndex, Time time, Calendar calendar) throws SQLException {
        if (SOQOLLogging.isLoggable(Level.FINE))
            SOQOLLogging.fine(String.format("%s parameterIndex: %d, value: %s.", getObjectId(), parameterIndex, time != null ? time.toString() : "null"));
        checkClosedAndThrowException();
        bindParams.setAsTime(parameterIndex, time, calendar);
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp timestamp, Calendar calendar) throws SQLException {
        if (SOQOLLogging.isLoggable(Level.FINE))
            SOQOLLogging.fine(String.format("%s parameterIndex: %d, value: %s.", getObjectId(), parameterIndex, timestamp != null ? timestamp.toString() : "null"));
        checkClosedAndThrowException();
        bindParams.setAsTimestamp(parameterIndex, timestamp, calendar);
    }

    @Override
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
        // typeName is ignored, so only sqlType reaches the parameter set.
        setNull(parameterIndex, sqlType);
    }

    @Override
    public void setURL(int parameterIndex, URL x) throws SQLException {
        throw new SQLFeatureNotSupportedException("PreparedStatement::setURL: not supported", "HYC00");
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        checkClosedAndThrowException();
        // The parameter set itself serves as the ParameterMetaData; after addBatch this is the new
        // set, not the queued one.
        return bindParams;
    }

    @Override
    public void setRowId(int parameterIndex, RowId x) throws SQLException {
        if (SOQOLLogging.isLoggable(Level.FINE))
            SOQOLLogging.fine(String.format("%s parameterIndex: %d, value: %s.", getObjectId(), parameterIndex, x != null ? x.toString() : "null"));
        checkClosedAndThrowException();
        bindParams.setAsRowId(parameterIndex, x);
    }

    @Override
    public void setNString(int parameterIndex, String value) throws SQLException {
        // National strings are bound exactly like ordinary strings.
        setString(parameterIndex, value);
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
        // Routed to the ordinary character-stream setter.
        setCharacterStream(parameterIndex, value, length);
    }

    @Override
    public void setNClob(int parameterIndex, NClob value) throws SQLException {
        throw new SQLFeatureNotSupportedException("PreparedStatement::setNClob: not supported", "HYC00");
    }

    @Override
    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
        // A Clob given as a Reader is bound as a character stream with the stated length.
        setCharacterStream(parameterIndex, reader, length);
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
        // A Blob given as an InputStream is bound as a binary stream with the stated length.
        setBinaryStream(parameterIndex, inputStream, length);
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
        // Goes through setClob to the character-stream setter.
        setClob(parameterIndex, reader, length);
    }

    @Override
    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
        throw new SQLFeatureNotSupportedException("PreparedStatement::setSQLXML: not supported", "HYC00");
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
        if (SOQOLLogging.isLoggable(Level.FINE))
            SOQOLLogging.fine(String.format("%s parameterIndex: %d, value: %s.", getObjectId(), parameterIndex, x != null ? x.getClass().getName() : "null"));
        checkClosedAndThrowException();
        // As in the two-argument form, the parameter is resolved by index before the setter
        // converts x toward targetSqlType using scaleOrLength.
        SOQOLBindParam bindParam = bindParams.getParam(parameterIndex);
        SOQOLObjectDataSetter.setData(bindParam, x, targetSqlType, scaleOrLength);
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
        if (SOQOLLogging.isLoggable(Level.FINE))
            SOQOLLogging.fine(String.format("%s parameterIndex: %d, value: %s.", getObjectId(), parameterIndex, x != null ? x.getClass().getName() : "null"));
        checkClosedAndThrowException();
        // This long-length overload also takes the binary-stream path.
        bindParams.setAsBinaryStream(parameterIndex, x, length);
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
        if (SOQOLLogging.isLoggable(Level.FINE))
            SOQOLLogging.fine(String.format("%s parameterIndex: %d, value: %s.", getObjectId(), parameterIndex, x != null ? x.getClass().getName() : "null"));
        checkClosedAndThrowException();
        bindParams.setAsBinaryStream(parameterIndex, x, length);
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
        if (SOQOLLogging.isLoggable(Level.FINE))
            SOQOLLogging.fine(String.format("%s parameterIndex: %d, value: %s.", getObjectId(), parameterIndex, reader != null ? reader.getClass().getName() : "null"));
        checkClosedAndThrowException();
        bindParams.setAsCharacterStream(parameterIndex, reader, length);
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
        if (SOQOLLogging.isLoggable(Level.FINE))
            SOQOLLogging.fine(String.format("%s parameterIndex: %d, value: %s.", getObjectId(), parameterIndex, x != null ? x.getClass().getName() : "null"));
        checkClosedAndThrowException();
        // A null length marks the stream length as unknown to the parameter set.
        bindParams.setAsBinaryStream(parameterIndex, x, null);
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
        if (SOQOLLogging.isLoggable(Level.FINE))
            SOQOLLogging.fine(String.format("%s parameterIndex: %d, value: %s.", getObjectId(), parameterIndex, x != null ? x.getClass().getName() : "null"));
        checkClosedAndThrowException();
        // A null length marks the stream length as unknown.
        bindParams.setAsBinaryStream(parameterIndex, x, null);
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
        if (SOQOLLogging.isLoggable(Level.FINE))
            SOQOLLogging.fine(String.format("%s parameterIndex: %d, value: %s.", getObjectId(), parameterIndex, reader != null ? reader.getClass().getName() : "null"));
        checkClosedAndThrowException();
        // A null length marks the reader length as unknown.
        bindParams.setAsCharacterStream(parameterIndex, reader, null);
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
        // Routed to the length-less character-stream setter.
        setCharacterStream(parameterIndex, value);
    }

    @Override
    public void setClob(int parameterIndex, Reader reader) throws SQLException {
        // Routed to the length-less character-stream setter.
        setCharacterStream(parameterIndex, reader);
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
        // Routed to the length-less binary-stream setter.
        setBinaryStream(parameterIndex, inputStream);
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
        // Goes through setClob to the length-less character-stream setter.
        setClob(parameterIndex, reader);
    }

    /**
     * The constructor calls this on failure; it frees only the current parameter set, since queued
     * batch sets are closed separately by _clearBatch.
     */
    @Override
    public void freeHandle() {
        // The parameter set's native resources are released before the statement handle they were
        // bound to.
        bindParams.freeHandle();
        super.freeHandle();
    }

    @Override
    public boolean execute(String sql) throws SQLException {
        // Every SQL-text variant throws, because this statement only runs the SQL fixed at
        // construction; the no-argument methods reach the base class with null instead.
        throw new SQLFeatureNotSupportedException("PreparedStatement::execute(sql): not supported", "HYC00");
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        throw new SQLFeatureNotSupportedException("PreparedStatement::executeQuery(sql): not supported", "HYC00");
    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        throw new SQLFeatureNotSupportedException("PreparedStatement::executeUpdate(sql): not supported", "HYC00");
    }

    @Override
    public void addBatch(String sql) throws SQLException {
        throw new SQLFeatureNotSupportedException("PreparedStatement::addBatch(sql): not supported", "HYC00");
    }

    @Override
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        throw new SQLFeatureNotSupportedException("PreparedStatement::executeUpdate(sql, autoGeneratedKeys): not supported", "HYC00");
    }

    @Override
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        throw new SQLFeatureNotSupportedException("PreparedStatement::executeUpdate(sql, columnIndexes[]): not supported", "HYC00");
    }

    @Override
    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        throw new SQLFeatureNotSupportedException("PreparedStatement::executeUpdate(sql, columnNames[]): not supported", "HYC00");
    }

    @Override
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        throw new SQLFeatureNotSupportedException("PreparedStatement::execute(sql, autoGeneratedKeys): not supported", "HYC00");
    }

    @Override
    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        throw new SQLFeatureNotSupportedException("PreparedStatement::execute(sql, columnIndexes[]): not supported", "HYC00");
    }

    @Override
    public boolean execute(String sql, String[] columnNames) throws SQLException {
        throw new SQLFeatureNotSupportedException("PreparedStatement::execute(sql, columnNames[]): not supported", "HYC00");
    }

    @Override
    public boolean getCached() {
        return super.isCached();
    }

    @Override
    public void setCached(boolean cached) {
        super.setCached(cached);
    }

    @Override
    public void closeIfNotAttached() throws SQLException {
        // Unattached statements are closed here, while attached ones are left open.
        if (!isAttached())
            close();
    }

    @Override
    public long attach() {
        return super.attach();
    }

    @Override
    public boolean isAttached() {
        return super.isAttached();
    }

    @Override
    protected void _clearBatch() {
        // Each failing close is logged and the loop goes on, so one bad set does not leave the
        // rest unclosed.
        for (SOQOLBindParams params: batchData) {
            try {
                params.close();
            } catch (Exception e) {
                SOQOLLogging.severe(e.getMessage());
            }
        }
        // The list is emptied even if some closes failed, so those sets are no longer reachable
        // from here.
        batchData.clear();
    }

    /**
     * Binds the current parameter set to the native handle before execution, checking the code
     * with ERR_BIND_PARAMETERS.
     */
    @Override
    protected int fillParams() throws SQLException {
        if (SOQOLLogging.isLoggable(Level.FINE))
            SOQOLLogging.fine(String.format("%s fillParams", getObjectId()));
        int retCode = 0;
        // With no handle nothing is bound and 0 is returned.
        if (getHandle() != null) {
            SOQOLErrorHolder errorHolder = SOQOLErrorHolderFactory.createErrorHolder();
            // The parameter count comes from the set itself, so it matches the metadata filled in
            // the constructor or in addBatch.
            retCode = jdbcLibHolder.fillStatementParams(getHandle(), bindParams, bindParams.getParameterCount(), errorHolder);
            SOQOLExceptionUtils.checkAndThrowException(retCode, SOQOLExceptionUtils.ErrorMessage.ERR_BIND_PARAMETERS, this, errorHolder, getObjectId());
        }
        return retCode;
    }

    @Override
    protected SOQOLBindParams getBindParams() {
        return bindParams;
    }

    @Override
    protected int getBatchSize() {
        // The count is the number of addBatch calls since the last clear, for example 3 after
        // three addBatch calls.
        return batchData.size();
    }

    /**
     * Binds and runs one queued row, returning the raw native code and leaving error reporting to
     * the caller through errorHolder.
     */
    @Override
    protected int executeBatchItem(int batchItemIdx, SOQOLErrorHolder errorHolder) throws SQLException {
        // The lock keeps the bind and the execute of one row together, so no other native call on
        // the connection can slip between them.
        synchronized (getConnection()) {
            int retCode = jdbcLibHolder.fillStatementParams(getHandle(), batchData.get(batchItemIdx), batchData.get(batchItemIdx).getParameterCount(), errorHolder);
            // A negative bind code skips execution and is returned as is.
            if (retCode >= 0)
                retCode = jdbcLibHolder.executeStatement(getHandle(), batchData.get(batchItemIdx).getHandle(), batchData.get(batchItemIdx).getParameterCount(), errorHolder);
            return retCode;
        }
    }
}

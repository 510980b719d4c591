/*
 * Keeps the bind parameters of one statement, keyed by the parameter index. putParamMetaData must
 * run for an index before any setter or metadata getter for it, since those look the index up and
 * report a parameter-index error when it is absent. It creates a metadata object and a parameter
 * object for that index together. The object registers itself with its statement on construction
 * and deregisters on close. It also tracks child closeables and owns a native buffer handle (a
 * byte array), which freeHandle releases together with the handle of every parameter.
 */
package ru.melrotec.soqol.jdbc.binding;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.Date;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.logging.Level;

import ru.melrotec.soqol.jdbc.api.SOQOLAutoCloseable;
import ru.melrotec.soqol.jdbc.api.SOQOLBindParam;
import ru.melrotec.soqol.jdbc.api.SOQOLBindParamMetaData;
import ru.melrotec.soqol.jdbc.api.SOQOLBindParams;
import ru.melrotec.soqol.jdbc.api.SOQOLJDBCLib;
import ru.melrotec.soqol.jdbc.api.SOQOLStatement;
import ru.melrotec.soqol.jdbc.utils.SOQOLConstants;
import ru.melrotec.soqol.jdbc.utils.SOQOLUtils;
import ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils;
import ru.melrotec.soqol.jdbc.utils.logging.SOQOLLogging;
import ru.melrotec.soqol.jdbc.utils.wrapper.SOQOLWrapperUtils;

import static ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils.SOQOL_BIND_PARAM_TYPE;
import static ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils.SOQOL_PARAMETER_INDEX;

public class SOQOLBindParamsImpl implements SOQOLBindParams {
    /**
     * Keyed by the index passed to putParamMetaData; every key here also exists in metaDataMap
     * because both maps are filled in the same call.
     */
    private final Map<Integer, SOQOLBindParam> paramMap = new HashMap<Integer, SOQOLBindParam>();
    private final Map<Integer, SOQOLBindParamMetaData> metaDataMap = new HashMap<Integer, SOQOLBindParamMetaData>();
    /**
     * Count supplied from outside through setParameterCount; getParameterCount caps it by the
     * number of parameters actually described.
     */
    private int parameterCount = 0;
    /**
     * Native buffer handle; read and written under the lock on this, and null when none is held or
     * after it has been freed.
     */
    private byte[] bufferPtr = null;
    private final SOQOLStatement statement;
    /**
     * A LinkedHashSet, so iterating over the tracked children follows the order in which they
     * registered; add and remove lock on the set itself.
     */
    private final HashSet<SOQOLAutoCloseable> autoCloseables = new LinkedHashSet<SOQOLAutoCloseable>();
    private final Charset charset;
    private final SOQOLJDBCLib jdbcLibHolder;

    /**
     * Registers with the statement at once, so the statement tracks this object from construction
     * until close.
     */
    public SOQOLBindParamsImpl(final SOQOLJDBCLib jdbcLibHolder,
                               final SOQOLStatement statement, final Charset charset) {
        this.jdbcLibHolder = jdbcLibHolder;
        this.statement = statement;
        this.charset = charset;
        statement.onOpenChildClosable(this);
    }

    /**
     * Order matters: child closeables are closed first, then the parameter and buffer handles are
     * freed while the parameters are still in the map, then both maps are emptied, and only then
     * is the object removed from the statement. After close, every index lookup fails because the
     * maps are empty.
     */
    @Override
    public void close() throws Exception {
        onClose();
        freeHandle();
        metaDataMap.clear();
        paramMap.clear();
        statement.onCloseChildClosable(this);
    }

    @Override
    public SOQOLAutoCloseable.AutoCloseableType getAutoCloseableType() {
        return SOQOLAutoCloseable.AutoCloseableType.BINDPARAMS;
    }

    @Override
    public SOQOLStatement getStatement() {
        return this.statement;
    }

    /**
     * Clears the value of each parameter but keeps the parameter and metadata entries, so the same
     * indices can be set again without calling putParamMetaData.
     */
    @Override
    public void clearParams() {
        Iterator<Map.Entry<Integer, SOQOLBindParam>> iterator = this.paramMap.entrySet().iterator();
        while (iterator.hasNext()) {
            SOQOLBindParam param = iterator.next().getValue();
            if (param != null)
                param.clear();
        }
    }

    @Override
    public void onOpenChildClosable(final SOQOLAutoCloseable autoCloseable) {
        synchronized (autoCloseables) {
            autoCloseables.add(autoCloseable);
        }
    }

    @Override
    public void onCloseChildClosable(final SOQOLAutoCloseable autoCloseable) {
        synchronized (autoCloseables) {
            autoCloseables.remove(autoCloseable);
        }
    }

    /**
     * An unknown index goes to the exception utility with the detail "paramIdx:" plus the index.
     */
    @Override
    public SOQOLBindParam getParam(final int idx) throws SQLException {
        if (!paramMap.containsKey(idx))
            SOQOLExceptionUtils.checkAndThrowException(SOQOL_PARAMETER_INDEX,
                    SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_PARAMETER_INDEX),
                    this,
                    null,
                    "paramIdx:" + idx);
        return paramMap.get(idx);
    }

    /**
     * Replaces any entries already stored for the index. The new parameter object gets the freshly
     * built metadata and a reference back to this container. The mode bits are decoded by the
     * metadata, so mode 1 yields an input-only parameter.
     */
    @Override
    public void putParamMetaData(final int idx, final int type, final int len, final int scale, final int mode) {
        SOQOLBindParamMetaData metaData;
        metaDataMap.put(idx, (metaData = new SOQOLBindParamMetaDataImpl(this.jdbcLibHolder, type, len, scale, mode, this.charset)));
        paramMap.put(idx, new SOQOLBindParamImpl(this.jdbcLibHolder, this, idx, metaData));
    }

    /**
     * Each setter below looks the parameter up through getParamByIdx, so an index never described
     * fails before any value is touched, and then delegates the conversion to that parameter.
     */
    @Override
    public void setAsNull(final int idx, final int sqlType) throws SQLException {
        getParamByIdx(idx).setAsNull(sqlType);
    }

    @Override
    public void setAsString(final int idx, final String value) throws SQLException {
        getParamByIdx(idx).setAsString(value);
    }

    @Override
    public void setAsBoolean(final int idx, final boolean value) throws SQLException {
        getParamByIdx(idx).setAsBoolean(value);
    }

    @Override
    public void setAsByte(final int idx, final byte value) throws SQLException {
        getParamByIdx(idx).setAsByte(value);
    }

    @Override
    public void setAsShort(final int idx, final short value) throws SQLException {
        getParamByIdx(idx).setAsShort(value);
    }

    @Override
    public void setAsInt(final int idx, final int value) throws SQLException {
        getParamByIdx(idx).setAsInt(value);
    }

    @Override
    public void setAsLong(final int idx, final long value) throws SQLException {
        getParamByIdx(idx).setAsLong(value);
    }

    @Override
    public void setAsFloat(final int idx, final float value) throws SQLException {
        getParamByIdx(idx).setAsFloat(value);
    }

    @Override
    public void setAsDouble(final int idx, final double value) throws SQLException {
        getParamByIdx(idx).setAsDouble(value);
    }

    @Override
    public void setAsBigDecimal(final int idx, final BigDecimal value) throws SQLException {
        getParamByIdx(idx).setAsBigDecimal(value);
    }

    @Override
    public void setAsBytes(final int idx, final byte[] value) throws SQLException {
        getParamByIdx(idx).setAsBytes(value);
    }

    @Override
    public void setAsTimestamp(final int idx, final Timestamp value, final Calendar calendar) throws SQLException {
        getParamByIdx(idx).setAsTimestamp(value, calendar);
    }

    @Override
    public void setAsDate(final int idx, final Date value, final Calendar calendar) throws SQLException {
        getParamByIdx(idx).setAsDate(value, calendar);
    }

    @Override
    public void setAsTime(final int idx, final Time value, final Calendar calendar) throws SQLException {
        getParamByIdx(idx).setAsTime(value, calendar);
    }

    @Override
    public void setAsBinaryStream(final int idx, final InputStream value, final Long length) throws SQLException {
        getParamByIdx(idx).setAsBinaryStream(value, length);
    }

    @Override
    public void setAsCharacterStream(final int idx, final Reader value, final Long length) throws SQLException {
        getParamByIdx(idx).setAsCharacterStream(value, length);
    }

    @Override
    public void setAsRowId(final int idx, final RowId value) throws SQLException {
        getParamByIdx(idx).setAsRowId(value);
    }

    /**
     * Gathers every failing parameter into one message before reporting once. A parameter passes
     * when exactly one of its input and output C types is known, or when both are known and equal.
     * For example, both VC_UNKHOWN fails, and known input and output types that differ also fail.
     */
    @Override
    public void checkParamsAndThrowException() throws SQLException {
        String errMsg = "";
        for (Map.Entry<Integer, SOQOLBindParam> entry : paramMap.entrySet()) {
            SOQOLBindParam param = entry.getValue();
            SOQOLConstants.SOQOLCType inType = param.getInSoqolCType();
            SOQOLConstants.SOQOLCType outType = param.getOutSoqolCType();
            boolean isOk = (inType == SOQOLConstants.SOQOLCType.VC_UNKHOWN && outType != SOQOLConstants.SOQOLCType.VC_UNKHOWN)
                    || (inType != SOQOLConstants.SOQOLCType.VC_UNKHOWN && outType == SOQOLConstants.SOQOLCType.VC_UNKHOWN)
                    || (inType == outType && inType != SOQOLConstants.SOQOLCType.VC_UNKHOWN);
            // Entries are joined with "; ", producing for example "paramIdx: 1 input type: A
            // output type: B; paramIdx: 3 ...".
            if (!isOk)
                errMsg += (!errMsg.isEmpty() ? "; " : "") + String.format("paramIdx: %d input type: %s  output type: %s", entry.getKey(), inType.name(), outType.name());
        }
        if (!errMsg.isEmpty())
            SOQOLExceptionUtils.checkAndThrowException(SOQOL_BIND_PARAM_TYPE,
                    SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_BIND_PARAM_TYPE),
                    this,
                    null,
                    errMsg);
    }

    /**
     * Locks on this, the same monitor used by setHandle and freeHandle.
     */
    @Override
    public byte[] getHandle() {
        synchronized (this) {
            return this.bufferPtr;
        }
    }

    @Override
    public void setHandle(byte[] handle) {
        synchronized (this) {
            this.bufferPtr = handle;
        }
    }

    /**
     * Frees the handle of each parameter first, then the container's own buffer through the
     * library. The nested getHandle and setHandle calls lock this again, which Java monitors
     * allow. Setting the handle to null makes a second call skip the library free.
     */
    @Override
    public void freeHandle() {
        Iterator<Map.Entry<Integer, SOQOLBindParam>> iterator = paramMap.entrySet().iterator();
        while (iterator.hasNext()) {
            SOQOLBindParam param = iterator.next().getValue();
            if (param != null)
                param.freeHandle();
        }

        synchronized (this) {
            if (this.getHandle() != null) {
                jdbcLibHolder.freeHandle(this.getHandle());
                this.setHandle(null);
            }
        }
    }

    /**
     * Same as freeHandle.
     */
    @Override
    public void free() {
        this.freeHandle();
    }

    /**
     * Takes the smaller of the two counts: with the count set to 5 and 3 parameters described this
     * returns 3; with the default count of 0 it returns 0 even if parameters exist.
     */
    @Override
    public int getParameterCount() {
        return Math.min(paramMap.size(), parameterCount);
    }

    @Override
    public void setParameterCount(final int count) {
        this.parameterCount = count;
    }

    /**
     * Each metadata getter below validates the index through getParamMetaDataByIdx and then
     * delegates to that parameter's metadata.
     */
    @Override
    public int isNullable(final int param) throws SQLException {
        return getParamMetaDataByIdx(param).isNullable();
    }

    @Override
    public boolean isSigned(final int param) throws SQLException {
        return getParamMetaDataByIdx(param).isSigned();
    }

    @Override
    public int getPrecision(final int param) throws SQLException {
        return getParamMetaDataByIdx(param).getPrecision();
    }

    @Override
    public int getScale(final int param) throws SQLException {
        return getParamMetaDataByIdx(param).getScale();
    }

    @Override
    public int getParameterType(final int param) throws SQLException {
        return getParamMetaDataByIdx(param).getSqlType();
    }

    @Override
    public String getParameterTypeName(final int param) throws SQLException {
        return getParamMetaDataByIdx(param).getTypeName();
    }

    @Override
    public String getParameterClassName(final int param) throws SQLException {
        return getParamMetaDataByIdx(param).getClassName();
    }

    @Override
    public int getParameterMode(final int param) throws SQLException {
        return getParamMetaDataByIdx(param).getMode();
    }

    @Override
    public <T> T unwrap(final Class<T> iface) throws SQLException {
        return SOQOLWrapperUtils.unwrap(iface, this);
    }

    /**
     * True when iface is this class or any of its superclasses or interfaces.
     */
    @Override
    public boolean isWrapperFor(final Class<?> iface) {
        return iface.isAssignableFrom(this.getClass());
    }

    /**
     * Logs at FINE level only when that level is enabled, so the message is not formatted
     * otherwise, then hands every tracked child to SOQOLUtils.onClose with the ALL type filter.
     */
    private void onClose() {
        if (SOQOLLogging.isLoggable(Level.FINE))
            SOQOLLogging.fine(String.format("%s; onClose.", this.getClass().getName()));

        SOQOLUtils.onClose(autoCloseables, new SOQOLAutoCloseable.AutoCloseableType[]{SOQOLAutoCloseable.AutoCloseableType.ALL}, this.getClass().getName());
    }

    /**
     * Uses the detail prefix "paramMetaIdx:" so this failure can be told apart from a parameter
     * lookup failure.
     */
    private SOQOLBindParamMetaData getParamMetaDataByIdx(final int param) throws SQLException {
        if (!metaDataMap.containsKey(param))
            SOQOLExceptionUtils.checkAndThrowException(SOQOL_PARAMETER_INDEX,
                    SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_PARAMETER_INDEX),
                    this,
                    null,
                    "paramMetaIdx:" + param);
        return metaDataMap.get(param);
    }

    /**
     * Same check as getParam, against paramMap, with the detail "paramIdx:".
     */
    private SOQOLBindParam getParamByIdx(final int param) throws SQLException {
        if (!paramMap.containsKey(param))
            SOQOLExceptionUtils.checkAndThrowException(SOQOL_PARAMETER_INDEX,
                    SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_PARAMETER_INDEX),
                    this,
                    null,
                    "paramIdx:" + param);
        return paramMap.get(param);
    }
}

/*
 * Reads one result-set column's value from the native library into a byte buffer and manages that
 * buffer's lifetime. The constructor registers the object with its result set as an open child,
 * and close frees the buffer and then deregisters it. readRawData asks the library to fill this
 * object for the column and the requested C type, sets readStatus, and turns a failing return code
 * into an exception. The SQL type and charset used for decoding come from the column metadata, and
 * all handle accessors synchronize on this object.
 */
package ru.melrotec.soqol.jdbc.resultset;

import java.nio.charset.Charset;
import java.sql.SQLException;

import ru.melrotec.soqol.jdbc.api.SOQOLAutoCloseable;
import ru.melrotec.soqol.jdbc.api.SOQOLColumnData;
import ru.melrotec.soqol.jdbc.api.SOQOLColumnMetaData;
import ru.melrotec.soqol.jdbc.api.SOQOLErrorHolder;
import ru.melrotec.soqol.jdbc.api.SOQOLJDBCLib;
import ru.melrotec.soqol.jdbc.api.SOQOLResultSet;
import ru.melrotec.soqol.jdbc.binding.SOQOLParamOrColumnDataImpl;
import ru.melrotec.soqol.jdbc.error.SOQOLErrorHolderFactory;
import ru.melrotec.soqol.jdbc.utils.SOQOLConstants;
import ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils;

import static ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils.SOQOL_ERR_DATA_TRUNCATED;

public class SOQOLColumnDataImpl extends SOQOLParamOrColumnDataImpl implements SOQOLColumnData {
    private SOQOLResultSet resultSet;
    private SOQOLColumnMetaData columnMetaData;
    private byte[] dataBuf = null;                          //  handle. может быть NULL!!!
    private int columnIdx;

    public SOQOLColumnDataImpl(final SOQOLJDBCLib jdbcLibHolder, final SOQOLResultSet resultSet, final int columnIdx, final SOQOLColumnMetaData columnMetaData) {
        super(jdbcLibHolder);
        this.resultSet = resultSet;
        this.columnIdx = columnIdx;
        this.columnMetaData = columnMetaData;
        resultSet.onOpenChildClosable(this);    //  notify result set
    }

    @Override
    public SOQOLAutoCloseable.AutoCloseableType getAutoCloseableType() {
        return SOQOLAutoCloseable.AutoCloseableType.COLUMNDATA;
    }

    @Override
    public void close() throws SQLException {
        // A second close frees nothing, because freeHandle has already cleared the handle, but the
        // result set is still notified each time.
        freeHandle();
        resultSet.onCloseChildClosable(this);   //  notify result set
    }

    @Override
    public int getColumnIdx() {
        return columnIdx;
    }

    @Override
    public void setInSoqolCType(final SOQOLConstants.SOQOLCType inSoqolCType) {
        // Both input C type accessors throw unconditionally for a column.
        throw new RuntimeException("SOQOLColumnDataImpl::setInSoqolCType not implemented");
    }

    @Override
    public SOQOLConstants.SOQOLCType getInSoqolCType() {
        throw new RuntimeException("SOQOLColumnDataImpl::getInSoqolCType not implemented");
    }

    @Override
    public byte[] getHandle() {
        synchronized (this) {
            return dataBuf;
        }
    }

    @Override
    public void setHandle(final byte[] handle) {
        synchronized (this) {
            dataBuf = handle;
        }
    }

    @Override
    public void freeHandle() {
        // Java monitors are reentrant, so the nested getHandle and setHandle calls do not block;
        // holding the lock across the check, the free and the clearing means two threads cannot
        // free the same buffer twice.
        synchronized (this) {
            if (getHandle() != null) {
                // The reference is cleared after the release, so a later freeHandle, free or close
                // does nothing.
                jdbcLibHolder.freeHandle(getHandle());
                setHandle(null);
            }
        }
    }

    @Override
    public void free() {
        freeHandle();
    }

    @Override
    protected SOQOLConstants.SOQOLJdbcType getParamOrColumnSOQOLJDBCType() {
        return columnMetaData.getSOQOLJDBCType();
    }

    @Override
    protected Charset getCharset() {
        return columnMetaData.getCharset();
    }

    @Override
    protected void readRawData(final SOQOLConstants.SOQOLCType soqolCType) throws SQLException {
        final SOQOLErrorHolder errorHolder = SOQOLErrorHolderFactory.createErrorHolder();
        // The library gets the statement and result-set handles, this object, the column index and
        // the C type index, and records any native error details in errorHolder.
        final int retCode = jdbcLibHolder.fillColumnData(
                resultSet.getSOQOLStatement().getHandle(),
                resultSet.getHandle(),
                this,
                getColumnIdx(),
                soqolCType.getTypeIdx(),
                errorHolder);

        // code -20022 for a VC_BINARY/VC_CHAR read marks a chunk with more to follow instead of failing
        boolean hasMoreChunks = (soqolCType == SOQOLConstants.SOQOLCType.VC_BINARY || soqolCType == SOQOLConstants.SOQOLCType.VC_CHAR) && (retCode == SOQOL_ERR_DATA_TRUNCATED);

        // readStatus is READ_STATE_CHUNK only for the tolerated -20022 case. It is set to
        // READ_STATE_DONE before the return code is checked, so it is already done if that check
        // throws.
        if (!hasMoreChunks) {
            readStatus = READ_STATE_DONE;
            // errorHolder supplies the native messages for the exception; the same truncation code
            // for any C type other than VC_BINARY or VC_CHAR goes through this check.
            SOQOLExceptionUtils.checkAndThrowException(
                    retCode,
                    SOQOLExceptionUtils.ErrorMessage.ERR_GET_RESULTSET_DATA,
                    this,
                    errorHolder);
        } else {
            readStatus = READ_STATE_CHUNK;
        }
    }
}

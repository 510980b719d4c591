/*
 * Holds one statement parameter. It turns the Java value bound to it into the bytes and C type
 * index that go to the native library, and it reads output values back through that library. The
 * constructor fixes the parameter's JDBC-side type from its metadata and registers the object with
 * its parent parameter set; close frees the native buffer and unregisters it. Each typed setter
 * picks a C type from that fixed type and fills rawData, or reports a type-conversion error
 * through checkAndThrowException. For LONGVARBINARY, BLOB and CLOB the value is kept as a stream
 * wrapper, and each getRawData call pulls the next block of it.
 */
package ru.melrotec.soqol.jdbc.binding;

import java.io.ByteArrayInputStream;
import java.io.IOException;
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
import java.util.logging.Level;

import ru.melrotec.soqol.jdbc.api.SOQOLAutoCloseable.AutoCloseableType;
import ru.melrotec.soqol.jdbc.api.SOQOLBindParam;
import ru.melrotec.soqol.jdbc.api.SOQOLBindParamMetaData;
import ru.melrotec.soqol.jdbc.api.SOQOLBindParams;
import ru.melrotec.soqol.jdbc.api.SOQOLErrorHolder;
import ru.melrotec.soqol.jdbc.api.SOQOLJDBCLib;
import ru.melrotec.soqol.jdbc.error.SOQOLErrorHolderFactory;
import ru.melrotec.soqol.jdbc.types.rowid.SOQOLRowIdFactory;
import ru.melrotec.soqol.jdbc.utils.SOQOLConstants;
import ru.melrotec.soqol.jdbc.utils.SOQOLConstants.SOQOLCType;
import ru.melrotec.soqol.jdbc.utils.SOQOLConstants.SOQOLJdbcType;
import ru.melrotec.soqol.jdbc.utils.SOQOLUtils;
import ru.melrotec.soqol.jdbc.utils.logging.SOQOLLogging;

import static ru.melrotec.soqol.jdbc.api.SOQOLAutoCloseable.AutoCloseableType.BINDPARAM;
import static ru.melrotec.soqol.jdbc.utils.SOQOLConstants.SOQOLCType.VC_BINARY;
import static ru.melrotec.soqol.jdbc.utils.SOQOLConstants.SOQOLCType.VC_CHAR;
import static ru.melrotec.soqol.jdbc.utils.SOQOLConstants.SOQOLCType.VC_DATE;
import static ru.melrotec.soqol.jdbc.utils.SOQOLConstants.SOQOLCType.VC_DOUBLE;
import static ru.melrotec.soqol.jdbc.utils.SOQOLConstants.SOQOLCType.VC_FLOAT;
import static ru.melrotec.soqol.jdbc.utils.SOQOLConstants.SOQOLCType.VC_INT;
import static ru.melrotec.soqol.jdbc.utils.SOQOLConstants.SOQOLCType.VC_INT64;
import static ru.melrotec.soqol.jdbc.utils.SOQOLConstants.SOQOLCType.VC_TIME;
import static ru.melrotec.soqol.jdbc.utils.SOQOLConstants.SOQOLCType.VC_TIMESTAMP;
import static ru.melrotec.soqol.jdbc.utils.SOQOLConstants.SOQOLCType.VC_UNKHOWN;
import static ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils.checkAndThrowException;
import static ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils.getDriverErrorMessage;
import static ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils.ErrorMessage.ERR_GET_OUTPARAM;
import static ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils.SOQOL_ERR_DATA_TRUNCATED;
import static ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils.SOQOL_LOB_READ_WRITE;
import static ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils.SOQOL_TYPE_CONVERSION;

/**
 * rawData and readStatus are inherited state shared with the base class. A null rawData stands for
 * SQL NULL, and an empty array marks a value that will be streamed block by block.
 */
public class SOQOLBindParamImpl extends SOQOLParamOrColumnDataImpl implements SOQOLBindParam {
    /**
     * Only the constructor assigns this type, so it stays fixed for the life of the object. Every
     * setter switches on it to decide which Java values are accepted and how they are encoded.
     */
    private SOQOLJdbcType vjType = SOQOLJdbcType.VJ_UNKHOWN;
    /**
     * Buffer handle owned by the native library. It is read and written only under this object's
     * monitor and is given back to the library by freeHandle.
     */
    private byte[] dataBuf = null;
    /**
     * C type of the value currently bound. VC_UNKHOWN means no input value is set, and in that
     * case getParamVCTypeIdx falls back to the output C type.
     */
    private SOQOLCType inSoqolCType = VC_UNKHOWN;
    private final int paramIdx;
    private final SOQOLBindParams parent;
    /**
     * Non-null only while a LOB-type parameter is bound to a stream. It keeps the read position
     * between the successive getRawData calls.
     */
    private InputStreamParam streamParam = null;
    /**
     * Size reported by the last block read from streamParam. A binary stream at its end reports
     * -1, and a character stream at its end reports 0.
     */
    private int readBytes = 0;
    private final SOQOLBindParamMetaData paramMetaData;

    public SOQOLBindParamImpl(SOQOLJDBCLib jdbcLibHolder, SOQOLBindParams parent, int paramIdx, SOQOLBindParamMetaData paramMetaData) {
        super(jdbcLibHolder);
        // The metadata SQL type is mapped to a JDBC-side type and then to its SOQOL SQL type
        // index, and that index is mapped back to the JDBC-side type. As a result vjType is always
        // the type the constants table returns for that SOQOL SQL type.
        this.vjType = SOQOLConstants.getInstance().getVJTypeByVSqlType(SOQOLConstants.getInstance().getVJTypeBySqlType(paramMetaData.getSqlType())
            .getSOQOLSQLType()
            .getTypeIdx());
        this.parent = parent;
        this.paramMetaData = paramMetaData;
        this.paramIdx = paramIdx;

        // The parent tracks this object as an open child until close calls onCloseChildClosable.
        // The object is registered only after its fields are set, so the parent never sees it half
        // built.
        parent.onOpenChildClosable(this);
    }

    @Override
    public AutoCloseableType getAutoCloseableType() {
        return BINDPARAM;
    }

    @Override
    public int getParamIdx() {
        return paramIdx;
    }

    @Override
    public void setInSoqolCType(SOQOLCType inSoqolCType) {
        // A null argument is stored as VC_UNKHOWN, so the field is never null and the later name()
        // and getTypeIdx() calls are always valid.
        this.inSoqolCType = inSoqolCType != null ? inSoqolCType : VC_UNKHOWN;
        if (SOQOLLogging.isLoggable(Level.FINE))
            SOQOLLogging.fine("setInSoqolCType:" + this.inSoqolCType.name());
    }

    @Override
    public SOQOLCType getInSoqolCType() {
        return inSoqolCType;
    }

    @Override
    public void clear() {
        // This resets both directions and drops any pending stream, leaving the parameter as it
        // was after construction. Only the native handle is kept; it is released by freeHandle,
        // not here.
        setInSoqolCType(VC_UNKHOWN);
        setOutSoqolCType(VC_UNKHOWN);
        rawData = null;
        streamParam = null;
    }


    @Override
    public void close() throws SQLException {
        // The native buffer is freed before the parent is told. A parent that walks its children
        // on close therefore never finds a closed child that still holds a handle.
        freeHandle();
        parent.onCloseChildClosable(this);
    }

    @Override
    public int getParamVSqlTypeIdx() {
        return vjType.getSOQOLSQLTypeIdx();
    }

    @Override
    public int getParamVCTypeIdx() {
        // A parameter used only for output has no input C type, so the output C type index is sent
        // instead. For example, after clear followed by setOutSqlType the output type decides.
        return inSoqolCType == VC_UNKHOWN ? getOutSoqolCType().getTypeIdx() : inSoqolCType.getTypeIdx();
    }

    @Override
    public int getLobBlockSize() {
        // This is non-zero only while a stream is bound and getRawData has produced a block. It
        // then returns that block's size, which can differ from rawData.length because binary
        // blocks are allocated at full block size.
        return (streamParam != null && rawData != null) ? readBytes : 0;
    }

    @Override
    public void setOutSqlType(int sqlType) {
        // An SQL type of 0 means "not given", and the C type then comes from the parameter's own
        // fixed type rather than from the constants table.
        setOutSoqolCType(sqlType != 0 ?
            SOQOLConstants.getInstance().getVJTypeBySqlType(sqlType).getSOQOLCType() :
            vjType.getSOQOLCType());
    }

    @Override
    public void setInSqlType(int sqlType) {
        setInSoqolCType(sqlType != 0 ?
            SOQOLConstants.getInstance().getVJTypeBySqlType(sqlType).getSOQOLCType() :
            vjType.getSOQOLCType());
    }

    @Override
    public void setAsNull(int sqlType) {
        // The C type is recorded even though the value is NULL, so the library still learns the
        // type, and a null rawData marks the NULL itself.
        setInSqlType(sqlType);
        rawData = null;
        streamParam = null;
    }

    @Override
    public void setAsString(String value) throws SQLException {
        // Numeric, character and short binary targets all receive the text as VC_CHAR bytes in the
        // parameter's charset. The library is then left to convert the text to the column type.
        if (value != null) {
            switch (vjType) {
                case VJ_BIT:
                case VJ_BOOLEAN:
                case VJ_TINYINT:
                case VJ_SMALLINT:
                case VJ_INTEGER:
                case VJ_BIGINT:
                case VJ_FLOAT:
                case VJ_REAL:
                case VJ_DOUBLE:
                case VJ_DECIMAL:
                case VJ_NUMERIC:
                case VJ_CHAR:
                case VJ_VARCHAR:
                case VJ_LONGVARCHAR:
                case VJ_BINARY:
                case VJ_VARBINARY: {
                    setInSoqolCType(VC_CHAR);
                    rawData = SOQOLUtils.setRawString(value, getCharset());
                    break;
                }
                case VJ_ROWID: {
                    setInSoqolCType(VC_BINARY);
                    // The text is turned into row id bytes through SOQOLRowIdFactory and sent as
                    // VC_BINARY.
                    rawData = setRawRowId(value);
                    break;
                }
                case VJ_LONGVARBINARY:
                case VJ_BLOB: {
                    // The string is encoded once with the parameter's charset and then streamed
                    // like any other LOB. The empty rawData marks that the real bytes come from
                    // getRawData blocks.
                    setInSoqolCType(VC_BINARY);
                    rawData = new byte[0];
                    streamParam = new InputBinaryStreamParam(new ByteArrayInputStream(value.getBytes(getCharset())), null);
                    break;
                }
                case VJ_CLOB: {
                    // CLOB text is sent as VC_CHAR but streamed through the binary wrapper,
                    // because the string has already been encoded into charset bytes.
                    setInSoqolCType(VC_CHAR);
                    rawData = new byte[0];
                    streamParam = new InputBinaryStreamParam(new ByteArrayInputStream(value.getBytes(getCharset())), null);
                    break;
                }
                case VJ_DATE: {
                    // Dates, times and timestamps given as text are parsed into their raw forms by
                    // SOQOLUtils instead of being sent as VC_CHAR.
                    setInSoqolCType(VC_DATE);
                    rawData = SOQOLUtils.setRawDateFromString(value);
                    break;
                }
                case VJ_TIME:
                case VJ_TIME_WITH_TIMEZONE: {
                    setInSoqolCType(VC_TIME);
                    rawData = SOQOLUtils.setRawTimeFromString(value);
                    break;
                }
                case VJ_TIMESTAMP:
                case VJ_TIMESTAMP_WITH_TIMEZONE: {
                    setInSoqolCType(VC_TIMESTAMP);
                    rawData = SOQOLUtils.setRawTimestampFromString(value);
                    break;
                }
                default:
                    // Any other target type, such as the LOB-free binary or row id cases not
                    // listed above, is reported as a conversion error. The message context reads
                    // for example "<String> -> <VJ_DATE>", and the source name comes first.
                    checkAndThrowException(SOQOL_TYPE_CONVERSION,
                        getDriverErrorMessage(SOQOL_TYPE_CONVERSION),
                        null, null,
                        String.format("<%s> -> <%s>",
                            "String",
                            vjType.name()));
            }
        } else {
            // A null string clears both the value and any stream, but it still sets the
            // parameter's natural C type so the NULL is sent with a definite type.
            setInSoqolCType(vjType.getSOQOLCType());
            rawData = null;
            streamParam = null;
        }
    }

    @Override
    public void setAsBoolean(boolean value) throws SQLException {
        // The in type is set before the target type is checked, so it is already VC_INT when a
        // rejected target reaches the error call.
        setInSoqolCType(VC_INT);
        switch (vjType) {
            case VJ_BIT:
            case VJ_BOOLEAN:
            case VJ_TINYINT:
            case VJ_SMALLINT:
            case VJ_INTEGER:
            case VJ_BIGINT:
            case VJ_FLOAT:
            case VJ_REAL:
            case VJ_DOUBLE:
            case VJ_DECIMAL:
            case VJ_NUMERIC:
            case VJ_CHAR:
            case VJ_VARCHAR:
            case VJ_LONGVARCHAR: {
                // A boolean is sent as the integer 1 or 0. For example, true bound to a VARCHAR
                // parameter goes out as VC_INT 1, and converting it to text is left to the
                // library.
                rawData = SOQOLUtils.setRawInt(value ? 1 : 0);
                break;
            }
            default:
                checkAndThrowException(SOQOL_TYPE_CONVERSION,
                    getDriverErrorMessage(SOQOL_TYPE_CONVERSION), null,
                    null,
                    String.format("<%s> -> <%s>",
                        "Boolean",
                        vjType.name()));
        }
    }

    @Override
    public void setAsByte(byte value) throws SQLException {
        setInSoqolCType(VC_INT);
        switch (vjType) {
            case VJ_BIT:
            case VJ_BOOLEAN:
            case VJ_TINYINT:
            case VJ_SMALLINT:
            case VJ_INTEGER:
            case VJ_BIGINT:
            case VJ_FLOAT:
            case VJ_REAL:
            case VJ_DOUBLE:
            case VJ_DECIMAL:
            case VJ_NUMERIC:
            case VJ_CHAR:
            case VJ_VARCHAR:
            case VJ_LONGVARCHAR: {
                // The byte is widened to int with its sign kept, so (byte) -1 is sent as the
                // VC_INT value -1.
                rawData = SOQOLUtils.setRawInt(value);
                break;
            }
            default:
                checkAndThrowException(SOQOL_TYPE_CONVERSION,
                    getDriverErrorMessage(SOQOL_TYPE_CONVERSION), null,
                    null,
                    String.format("<%s> -> <%s>",
                        "Byte",
                        vjType.name()));
        }
    }

    @Override
    public void setAsShort(short value) throws SQLException {
        // Shorts share the int encoding, so every value from -32768 to 32767 is sent unchanged as
        // VC_INT.
        setInSoqolCType(VC_INT);
        switch (vjType) {
            case VJ_BIT:
            case VJ_BOOLEAN:
            case VJ_TINYINT:
            case VJ_SMALLINT:
            case VJ_INTEGER:
            case VJ_BIGINT:
            case VJ_FLOAT:
            case VJ_REAL:
            case VJ_DOUBLE:
            case VJ_DECIMAL:
            case VJ_NUMERIC:
            case VJ_CHAR:
            case VJ_VARCHAR:
            case VJ_LONGVARCHAR: {
                rawData = SOQOLUtils.setRawInt(value);
                break;
            }
            default:
                checkAndThrowException(SOQOL_TYPE_CONVERSION,
                    getDriverErrorMessage(SOQOL_TYPE_CONVERSION),
                    null,
                    null,
                    String.format("<%s> -> <%s>",
                        "Short",
                        vjType.name()));
        }
    }

    /**
     * An int is stored with setRawInt under VC_INT for the same numeric and character targets as
     * the narrower setters, so no range check is made here against TINYINT or SMALLINT.
     */
    @Override

    public void setAsInt(int value) throws SQLException {
        setInSoqolCType(VC_INT);
        switch (vjType) {
            case VJ_BIT:
            case VJ_BOOLEAN:
            case VJ_TINYINT:
            case VJ_SMALLINT:
            case VJ_INTEGER:
            case VJ_BIGINT:
            case VJ_FLOAT:
            case VJ_REAL:
            case VJ_DOUBLE:
            case VJ_DECIMAL:
            case VJ_NUMERIC:
            case VJ_CHAR:
            case VJ_VARCHAR:
            case VJ_LONGVARCHAR: {
                rawData = SOQOLUtils.setRawInt(value);
                break;
            }
            default:
                checkAndThrowException(SOQOL_TYPE_CONVERSION,
                    getDriverErrorMessage(SOQOL_TYPE_CONVERSION), null,
                    null,
                    String.format("<%s> -> <%s>",
                        "Integer",
                        vjType.name()));
        }
    }

    @Override
    public void setAsLong(long value) throws SQLException {
        // A long uses the 64-bit C type, so values outside the int range, such as 3000000000L, are
        // not cut down before they reach the library.
        setInSoqolCType(VC_INT64);
        switch (vjType) {
            case VJ_BIT:
            case VJ_BOOLEAN:
            case VJ_TINYINT:
            case VJ_SMALLINT:
            case VJ_INTEGER:
            case VJ_BIGINT:
            case VJ_FLOAT:
            case VJ_REAL:
            case VJ_DOUBLE:
            case VJ_DECIMAL:
            case VJ_NUMERIC:
            case VJ_CHAR:
            case VJ_VARCHAR:
            case VJ_LONGVARCHAR: {
                rawData = SOQOLUtils.setRawLong(value);
                break;
            }
            default:
                checkAndThrowException(SOQOL_TYPE_CONVERSION,
                    getDriverErrorMessage(SOQOL_TYPE_CONVERSION), null,
                    null,
                    String.format("<%s> -> <%s>",
                        "Long",
                        vjType.name()));
        }
    }

    @Override
    public void setAsFloat(float value) throws SQLException {
        // A float keeps its own C type and is not widened to double.
        setInSoqolCType(VC_FLOAT);
        switch (vjType) {
            case VJ_BIT:
            case VJ_BOOLEAN:
            case VJ_TINYINT:
            case VJ_SMALLINT:
            case VJ_INTEGER:
            case VJ_BIGINT:
            case VJ_FLOAT:
            case VJ_REAL:
            case VJ_DOUBLE:
            case VJ_DECIMAL:
            case VJ_NUMERIC:
            case VJ_CHAR:
            case VJ_VARCHAR:
            case VJ_LONGVARCHAR: {
                rawData = SOQOLUtils.setRawFloat(value);
                break;
            }
            default:
                checkAndThrowException(SOQOL_TYPE_CONVERSION,
                    getDriverErrorMessage(SOQOL_TYPE_CONVERSION), null,
                    null,
                    String.format("<%s> -> <%s>",
                        "Float",
                        vjType.name()));
        }
    }

    @Override
    public void setAsDouble(double value) throws SQLException {
        // A double is sent as VC_DOUBLE. The "String(Double)" text appears only in the error
        // context.
        setInSoqolCType(VC_DOUBLE);
        switch (vjType) {
            case VJ_BIT:
            case VJ_BOOLEAN:
            case VJ_TINYINT:
            case VJ_SMALLINT:
            case VJ_INTEGER:
            case VJ_BIGINT:
            case VJ_FLOAT:
            case VJ_REAL:
            case VJ_DOUBLE:
            case VJ_DECIMAL:
            case VJ_NUMERIC:
            case VJ_CHAR:
            case VJ_VARCHAR:
            case VJ_LONGVARCHAR: {
                rawData = SOQOLUtils.setRawDouble(value);
                break;
            }
            default:
                checkAndThrowException(SOQOL_TYPE_CONVERSION,
                    getDriverErrorMessage(SOQOL_TYPE_CONVERSION), null,
                    null,
                    String.format("<%s> -> <%s>",
                        "String(Double)",
                        vjType.name()));
        }
    }

    @Override
    public void setAsBigDecimal(BigDecimal value) throws SQLException {
        if (value != null) {
            // A BigDecimal is sent as text so that its full precision reaches the library without
            // going through a binary floating type.
            setInSoqolCType(VC_CHAR);
            switch (vjType) {
                case VJ_BIT:
                case VJ_BOOLEAN:
                case VJ_TINYINT:
                case VJ_SMALLINT:
                case VJ_INTEGER:
                case VJ_BIGINT:
                case VJ_FLOAT:
                case VJ_REAL:
                case VJ_DOUBLE:
                case VJ_DECIMAL:
                case VJ_NUMERIC:
                case VJ_CHAR:
                case VJ_VARCHAR:
                case VJ_LONGVARCHAR: {
                    // toEngineeringString writes exponents in multiples of three. For example,
                    // 1.2E+7 becomes "12E+6", and a plain value such as 123.45 stays "123.45".
                    rawData = SOQOLUtils.setRawString(value.toEngineeringString(), getCharset());
                    break;
                }
                default:
                    checkAndThrowException(SOQOL_TYPE_CONVERSION,
                        getDriverErrorMessage(SOQOL_TYPE_CONVERSION), null,
                        null,
                        String.format("<%s> -> <%s>",
                            "String(BigDecimal)",
                            vjType.name()));
            }
        } else {
            setInSoqolCType(vjType.getSOQOLCType());
            rawData = null;
            streamParam = null;
        }
    }

    @Override
    public void setAsBytes(byte[] value) throws SQLException {
        // For LOB targets the bytes are wrapped in a stream and handled by setAsBinaryStream, so a
        // null array there also ends as a NULL value.
        switch (vjType) {
            case VJ_LONGVARBINARY:
            case VJ_BLOB:
            case VJ_CLOB: {
                setAsBinaryStream(value == null ? null : new ByteArrayInputStream(value), null);
                break;
            }
            default:
                setInSoqolCType(vjType.getSOQOLCType());
                // For other targets the array is stored by reference, not copied, under the
                // parameter's natural C type, with no check on the target type. A null array
                // therefore binds NULL.
                rawData = value;
                streamParam = null;
        }
    }

    @Override
    public void setAsTimestamp(Timestamp value, Calendar calendar) throws SQLException {
        if (value != null) {
            // Character targets receive the formatted text. Every date or time target receives the
            // full timestamp as VC_TIMESTAMP, which leaves any narrowing to DATE or TIME to the
            // library.
            switch (vjType) {
                case VJ_CHAR:
                case VJ_VARCHAR:
                case VJ_LONGVARCHAR: {
                    setInSoqolCType(VC_CHAR);
                    // The calendar is passed to SOQOLUtils along with the charset, so it affects
                    // the text that is produced.
                    rawData = SOQOLUtils.setRawStringFromTimestamp(value, calendar, getCharset());
                    break;
                }
                case VJ_DATE:
                case VJ_TIME:
                case VJ_TIME_WITH_TIMEZONE:
                case VJ_TIMESTAMP:
                case VJ_TIMESTAMP_WITH_TIMEZONE: {
                    setInSoqolCType(VC_TIMESTAMP);
                    rawData = SOQOLUtils.setRawTimestamp(value, calendar);
                    break;
                }
                default:
                    checkAndThrowException(SOQOL_TYPE_CONVERSION,
                        getDriverErrorMessage(SOQOL_TYPE_CONVERSION), null,
                        null,
                        String.format("<%s> -> <%s>",
                            "Timestamp",
                            vjType.name()));
            }
        } else {
            setInSoqolCType(vjType.getSOQOLCType());
            rawData = null;
            streamParam = null;
        }
    }

    @Override
    public void setAsDate(Date value, Calendar calendar) throws SQLException {
        if (value != null) {
            switch (vjType) {
                case VJ_CHAR:
                case VJ_VARCHAR:
                case VJ_LONGVARCHAR: {
                    setInSoqolCType(VC_CHAR);
                    rawData = SOQOLUtils.setRawStringFromDate(value, calendar, getCharset());
                    break;
                }
                case VJ_DATE:
                case VJ_TIME:
                case VJ_TIME_WITH_TIMEZONE:
                case VJ_TIMESTAMP:
                case VJ_TIMESTAMP_WITH_TIMEZONE: {
                    // A Date is sent as VC_DATE even when the target is a TIME or TIMESTAMP
                    // column.
                    setInSoqolCType(VC_DATE);
                    rawData = SOQOLUtils.setRawDate(value, calendar);
                    break;
                }
                default:
                    checkAndThrowException(SOQOL_TYPE_CONVERSION,
                        getDriverErrorMessage(SOQOL_TYPE_CONVERSION), null,
                        null,
                        String.format("<%s> -> <%s>",
                            "Date",
                            vjType.name()));
            }
        } else {
            setInSoqolCType(vjType.getSOQOLCType());
            rawData = null;
            streamParam = null;
        }
    }

    @Override
    public void setAsTime(Time value, Calendar calendar) throws SQLException {
        if (value != null) {
            switch (vjType) {
                case VJ_CHAR:
                case VJ_VARCHAR:
                case VJ_LONGVARCHAR: {
                    setInSoqolCType(VC_CHAR);
                    rawData = SOQOLUtils.setRawStringFromTime(value, calendar, getCharset());
                    break;
                }
                case VJ_DATE:
                case VJ_TIME:
                case VJ_TIME_WITH_TIMEZONE:
                case VJ_TIMESTAMP:
                case VJ_TIMESTAMP_WITH_TIMEZONE: {
                    // A Time is sent as VC_TIME whichever date or time target the parameter has.
                    setInSoqolCType(VC_TIME);
                    rawData = SOQOLUtils.setRawTime(value, calendar);
                    break;
                }
                default:
                    checkAndThrowException(SOQOL_TYPE_CONVERSION,
                        getDriverErrorMessage(SOQOL_TYPE_CONVERSION), null,
                        null,
                        String.format("<%s> -> <%s>",
                            "Time",
                            vjType.name()));
            }
        } else {
            setInSoqolCType(vjType.getSOQOLCType());
            rawData = null;
            streamParam = null;
        }
    }

    @Override
    public void setAsBinaryStream(InputStream value, Long length) throws SQLException {
        if (value != null) {
            // Only the three LOB types accept a stream. BLOB and LONGVARBINARY receive VC_BINARY,
            // and CLOB receives VC_CHAR.
            switch (vjType) {
                case VJ_LONGVARBINARY:
                case VJ_BLOB: {
                    setInSoqolCType(VC_BINARY);
                    rawData = new byte[0];
                    // A null length means the stream is read until it ends. Otherwise reading
                    // stops after length bytes, even if the stream holds more.
                    streamParam = new InputBinaryStreamParam(value, length);
                    break;
                }
                case VJ_CLOB: {
                    setInSoqolCType(VC_CHAR);
                    rawData = new byte[0];
                    streamParam = new InputBinaryStreamParam(value, length);
                    break;
                }
                default:
                    checkAndThrowException(SOQOL_TYPE_CONVERSION,
                        getDriverErrorMessage(SOQOL_TYPE_CONVERSION), null,
                        null,
                        String.format("<%s> -> <%s>",
                            "InputStream",
                            vjType.name()));
            }
        } else {
            setInSoqolCType(vjType.getSOQOLCType());
            rawData = null;
            streamParam = null;
        }
    }

    @Override
    public void setAsCharacterStream(Reader value, Long length) throws SQLException {
        if (value != null) {
            switch (vjType) {
                case VJ_LONGVARBINARY:
                case VJ_BLOB: {
                    setInSoqolCType(VC_BINARY);
                    rawData = new byte[0];
                    // The Reader is encoded block by block with the parameter's charset, so a BLOB
                    // bound to text receives those encoded bytes.
                    streamParam = new InputCharacterStreamParam(value, length, getCharset());
                    break;
                }
                case VJ_CLOB: {
                    setInSoqolCType(VC_CHAR);
                    rawData = new byte[0];
                    streamParam = new InputCharacterStreamParam(value, length, getCharset());
                    break;
                }
                default:
                    checkAndThrowException(SOQOL_TYPE_CONVERSION,
                        getDriverErrorMessage(SOQOL_TYPE_CONVERSION), null,
                        null,
                        String.format("<%s> -> <%s>",
                            "Reader",
                            vjType.name()));
            }
        } else {
            setInSoqolCType(vjType.getSOQOLCType());
            rawData = null;
            streamParam = null;
        }
    }

    @Override
    public void setAsRowId(RowId value) throws SQLException {
        // Only the binary and row id targets accept a RowId. The bytes come from the factory's
        // internal form, and a null RowId binds NULL with the natural C type.
        switch (vjType) {
            case VJ_BINARY:
            case VJ_VARBINARY:
            case VJ_ROWID: {
                setInSoqolCType(vjType.getSOQOLCType());
                rawData = value != null ? SOQOLRowIdFactory.getSOQOLRowId(value).getInternalBytes() : null;
                streamParam = null;
                break;
            }
            default:
                checkAndThrowException(SOQOL_TYPE_CONVERSION,
                    getDriverErrorMessage(SOQOL_TYPE_CONVERSION), null,
                    null,
                    String.format("<%s> -> <%s>",
                        "RowId",
                        vjType.name()));
        }
    }

    //-----------------------------------------------------------------------------------
    @Override
    public SOQOLJdbcType getParamVJType() {
        return vjType;
    }

    @Override
    public byte[] getRawData() throws SQLException {

        // Only LOB-type parameters are read block by block. Every other type returns whatever the
        // last setter stored.
        if (vjType == SOQOLJdbcType.VJ_LONGVARBINARY ||
            vjType == SOQOLJdbcType.VJ_BLOB ||
            vjType == SOQOLJdbcType.VJ_CLOB) {
            if (streamParam != null) {
                try {
                    // Each call consumes the next block of at most getLobBufferSize bytes from the
                    // stream. Callers must therefore call this once per block and read
                    // getLobBlockSize straight after it.
                    LobBlock lobBlock = readFromStream(jdbcLibHolder.getLobBufferSize());
                    // readBytes and rawData are updated together, so getLobBlockSize always
                    // describes the block that was just returned.
                    readBytes = lobBlock != null ? lobBlock.getSize() : 0;
                    rawData = lobBlock != null ? lobBlock.getData() : new byte[0];
                } catch (IOException e) {
                    // An IOException from the stream, including the block-size checks in the
                    // wrappers below, becomes a LOB read/write driver error.
                    checkAndThrowException(SOQOL_LOB_READ_WRITE,
                        getDriverErrorMessage(SOQOL_LOB_READ_WRITE), this, null);
                }
            } else {
                // A LOB parameter with no stream is NULL, so any leftover rawData is dropped.
                rawData = null;
            }
        }
        return rawData;
    }

    //-----------------------------------------------------------------------------------
    @Override
    public byte[] getHandle() {
        // Handle access locks this object, so the free-and-clear sequence in freeHandle cannot
        // interleave with another thread's read or write.
        synchronized (this) {
            return dataBuf;
        }
    }

    @Override
    public void setHandle(byte[] handle) {
        synchronized (this) {
            this.dataBuf = handle;
        }
    }

    @Override
    public void freeHandle() {
        synchronized (this) {
            // The nested getHandle and setHandle calls take the same monitor again. Java monitors
            // are reentrant, so this does not block. The null check makes a second call do
            // nothing.
            if (getHandle() != null) {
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
    protected SOQOLJdbcType getParamOrColumnSOQOLJDBCType() {
        return getParamVJType();
    }

    @Override
    protected Charset getCharset() {
        // The charset comes from the parameter metadata, so all text and character-stream encoding
        // in this class follows the parameter's own charset.
        return paramMetaData.getCharset();
    }

    @Override
    protected void readRawData(SOQOLCType soqolCType) throws SQLException {
        // A fresh error holder is made for each call, so no error details carry over from an
        // earlier read.
        SOQOLErrorHolder errorHolder = SOQOLErrorHolderFactory.createErrorHolder();
        // The native call needs the statement handle, the parent parameter-set handle and this
        // object. The requested C type index decides the form the output value is read in.
        int retCode = jdbcLibHolder.fillParamData(parent.getStatement().getHandle(),
            parent.getHandle(), this, this.getParamIdx(), soqolCType.getTypeIdx(), errorHolder
        );
        // For VC_BINARY and VC_CHAR, return code -20022 is not passed to the error check and only
        // sets readStatus to READ_STATE_CHUNK. Every other code, success included, sets readStatus
        // to READ_STATE_DONE and goes through checkAndThrowException with the type and index as
        // context.
        if ((soqolCType == VC_BINARY || soqolCType == VC_CHAR) && retCode == SOQOL_ERR_DATA_TRUNCATED) {
            readStatus = READ_STATE_CHUNK;
        } else {
            readStatus = READ_STATE_DONE;
            checkAndThrowException(retCode,
                ERR_GET_OUTPARAM, this,
                errorHolder,
                "type:" + (soqolCType != null ? soqolCType.name() : "null") + "; paramIdx:" + paramIdx);
        }
    }

    /**
     * Called only from setAsString, which has already checked the value for null, so the null
     * branch returns null only for other callers.
     */
    private byte[] setRawRowId(String value) {
        return value != null ?
            SOQOLRowIdFactory.getSOQOLRowId(value).getInternalBytes() :
            null;
    }

    private LobBlock readFromStream(int defaultBlockSize) throws IOException {
        // With no stream bound there is no block. getRawData then reports size 0 and an empty
        // array.
        return streamParam != null ? streamParam.read(defaultBlockSize) : null;
    }

    /**
     * One read call returns the next block, and the implementation keeps its own position between
     * calls.
     */
    private interface InputStreamParam {
        LobBlock read(int defaultBlockSize) throws IOException;
    }

    /**
     * Pairs a block's byte array with its valid length. For binary blocks the array can be longer
     * than size, and size can be -1 at the end of the stream.
     */
    private static class LobBlock {
        private final byte[] data;
        private final int size;

        private LobBlock(byte[] data, int size) {
            this.data = data;
            this.size = size;
        }

        public byte[] getData() {
            return data;
        }

        public int getSize() {
            return size;
        }
    }

    /**
     * Wraps a byte stream, with an optional total length, for block-wise reading.
     */
    private static class InputBinaryStreamParam implements InputStreamParam {
        private final InputStream inputStream;
        private final Long length;
        /**
         * Counts the bytes actually returned by earlier reads. It is compared with length to cap
         * the last block.
         */
        private long positionPointer = 0;

        private InputBinaryStreamParam(InputStream inputStream, Long length) {
            this.inputStream = inputStream;
            this.length = length;
        }

        @Override
        public LobBlock read(int defaultBlockSize) throws IOException {
            if (inputStream == null) {
                String message = "InputBinaryStreamParam::read: inputStream is null";
                SOQOLLogging.severe(message);
                throw new IOException(message);
            }
            int cnt = -1;
            // A new buffer is made for every block, so an array returned earlier is never
            // overwritten by a later read.
            byte[] buf = new byte[defaultBlockSize];
            // With no length, one read call fills at most one block. InputStream.read may return
            // fewer bytes than the block holds, and it returns -1 at the end of the stream.
            if (length == null) {
                cnt = inputStream.read(buf);
            } else {
                // With a length of 10 and a block of 8, the first call reads up to 8 bytes. If 8
                // are read, the next call reads at most 2 because 8 + 8 > 10. A length of 0 or
                // less reads nothing and leaves the count at -1.
                if (length > 0)
                    cnt = positionPointer + buf.length > length ?
                        inputStream.read(buf, 0, (int) (length - positionPointer)) :
                        inputStream.read(buf);
            }
            if (cnt > defaultBlockSize) {
                String message = "InputBinaryStreamParam::read: blockSize > " + defaultBlockSize;
                SOQOLLogging.severe(message);
                throw new IOException(message);
            }
            // A count of -1 does not move the position back, so the length cap keeps working after
            // the end of the stream.
            positionPointer += cnt > 0 ? cnt : 0;
            // The whole buffer is returned with the count as its size, so a consumer must use
            // size, not the array length.
            return new LobBlock(buf, cnt);
        }
    }

    /**
     * Wraps a Reader and encodes each block of chars with the given charset, keeping each block
     * within defaultBlockSize bytes after encoding.
     */
    private static class InputCharacterStreamParam implements InputStreamParam {
        private final Reader reader;
        private final Long length;
        /**
         * Counts chars taken from the reader. A high surrogate carried into the next block is not
         * counted again.
         */
        private long positionPointer = 0;
        private final Charset charset;
        /** A high surrogate read last is held back for the next block, so a pair is never split. */
        private char pendingHighSurrogate = 0;

        private InputCharacterStreamParam(Reader reader, Long length, Charset charset) {
            this.reader = reader;
            this.length = length;
            this.charset = charset;
        }

        @Override
        public LobBlock read(int defaultBlockSize) throws IOException {
            if (reader == null) {
                String message = "InputCharacterStreamParam::read: inputStream is null";
                SOQOLLogging.severe(message);
                throw new IOException(message);
            }
            int cnt = -1;
            // up to 4 encoded bytes per character must fit into the block
            char[] buf = new char[defaultBlockSize / 4];
            // A surrogate held back from the previous block is placed first, and the read fills
            // the rest, so the pair is encoded together.
            final int start = pendingHighSurrogate != 0 ? 1 : 0;
            if (start > 0)
                buf[0] = pendingHighSurrogate;
            pendingHighSurrogate = 0;
            if (length == null) {
                cnt = reader.read(buf, start, buf.length - start);
            } else {
                // With a length of 5 and a buffer of 4 chars, the first call reads up to 4. If the
                // last of them is a high surrogate and is held back, the second call starts at 1
                // and reads at most 1 char, because 4 + 4 - 1 > 5.
                if (length > 0)
                    cnt = positionPointer + buf.length - start > length ?
                        reader.read(buf, start, (int) (length - positionPointer)) :
                        reader.read(buf, start, buf.length - start);
            }
            // Only chars newly taken from the reader advance the position. The carried surrogate
            // was already counted when it was first read.
            positionPointer += cnt > 0 ? cnt : 0;
            int chars = start + (cnt > 0 ? cnt : 0);
            // A high surrogate is held back only when another char remains in the block. Every
            // block with data therefore still returns at least one char, and a lone surrogate at
            // the end of the stream is still sent.
            if (chars > 1 && Character.isHighSurrogate(buf[chars - 1]))
                pendingHighSurrogate = buf[--chars];
            // With nothing read and nothing held back the array is empty, so the returned size is
            // 0 here, never -1.
            byte[] byteBuf = new String(buf, 0, chars).getBytes(charset);
            // Encoding can grow the text. Rejecting an oversized block here keeps every returned
            // block within the size the library buffer was asked for.
            if (byteBuf.length > defaultBlockSize) {
                String message = "InputCharacterStreamParam::read: blockSize > " + defaultBlockSize;
                SOQOLLogging.severe(message);
                throw new IOException(message);
            }

            return new LobBlock(byteBuf, byteBuf.length);
        }
    }
}

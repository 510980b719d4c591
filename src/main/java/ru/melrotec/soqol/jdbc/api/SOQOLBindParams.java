/*
 * Collects the bind parameters of one statement and also serves as its JDBC ParameterMetaData.
 * Each setAs method takes a parameter index together with the value, matching the per-parameter
 * setters of SOQOLBindParam, and getParam returns one of those parameter objects. The parameter
 * count and per-parameter type, length, scale and mode come in through setParameterCount and
 * putParamMetaData. SOQOLJDBCLib.fillStatementParamsMetaData and fillStatementParams take an
 * object of this type as an argument.
 */
package ru.melrotec.soqol.jdbc.api;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

public interface SOQOLBindParams extends SOQOLHandleHolder, ParameterMetaData, SOQOLAutoCloseable,
                                         SOQOLHasStatement, SOQOLHasClosable {

    void clearParams();

    /**
     * Looking up a parameter by index may fail with SQLException.
     */
    SOQOLBindParam getParam(int index) throws SQLException;

    void setParameterCount(int count);

    /**
     * The SQL type index, length, scale and mode bits arrive as plain int codes, not enums.
     */
    void putParamMetaData(int idx, int type, int len, int scale, int mode);

    void setAsNull(int parameterIndex, int sqlType) throws SQLException;

    void setAsString(int parameterIndex, String x) throws SQLException;

    void setAsBoolean(int parameterIndex, boolean x) throws SQLException;

    void setAsByte(int parameterIndex, byte x) throws SQLException;

    void setAsShort(int parameterIndex, short x) throws SQLException;

    void setAsInt(int parameterIndex, int x) throws SQLException;

    void setAsLong(int parameterIndex, long x) throws SQLException;

    void setAsFloat(int parameterIndex, float x) throws SQLException;

    void setAsDouble(int parameterIndex, double x) throws SQLException;

    void setAsBigDecimal(int parameterIndex, BigDecimal x) throws SQLException;

    void setAsBytes(int parameterIndex, byte[] x) throws SQLException;

    void setAsTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException;

    void setAsDate(int parameterIndex, Date x, Calendar cal) throws SQLException;

    void setAsTime(int parameterIndex, Time x, Calendar cal) throws SQLException;

    /**
     * As with SOQOLBindParam, a null Long length is allowed by the signature.
     */
    void setAsBinaryStream(int parameterIndex, InputStream x, Long length) throws SQLException;

    void setAsCharacterStream(int parameterIndex, Reader reader, Long length) throws SQLException;

    void setAsRowId(int parameterIndex, RowId x) throws SQLException;

    /**
     * Reports problems with the parameters by throwing SQLException.
     */
    void checkParamsAndThrowException() throws SQLException;
}

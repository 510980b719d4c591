/*
 * Holds one statement bind parameter: typed setAs methods store a Java value, and the type codes,
 * indexes and LOB block size describe how it binds.
 */
package ru.melrotec.soqol.jdbc.api;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

import ru.melrotec.soqol.jdbc.utils.SOQOLConstants;

public interface SOQOLBindParam extends SOQOLParamOrColumnData, SOQOLHandleHolder, SOQOLAutoCloseable {

    void clear();

    int getParamIdx();

    int getParamVSqlTypeIdx();

    int getParamVCTypeIdx();

    int getLobBlockSize();

    /**
     * The SQL type arrives as a plain int code.
     */
    void setOutSqlType(int sqlType);

    void setInSqlType(int sqlType);

    SOQOLConstants.SOQOLJdbcType getParamVJType();

    byte[] getRawData() throws SQLException;

    /**
     * Like PreparedStatement.setNull, a null value still carries an SQL type.
     */
    void setAsNull(int sqlType) throws SQLException;

    void setAsString(String x) throws SQLException;

    void setAsBoolean(boolean x) throws SQLException;

    void setAsByte(byte x) throws SQLException;

    void setAsShort(short x) throws SQLException;

    void setAsInt(int x) throws SQLException;

    void setAsLong(long x) throws SQLException;

    void setAsFloat(float x) throws SQLException;

    void setAsDouble(double x) throws SQLException;

    void setAsBigDecimal(BigDecimal bd) throws SQLException;

    void setAsBytes(byte[] x) throws SQLException;

    /**
     * The Calendar goes along with the value for date and time conversion.
     */
    void setAsTimestamp(Timestamp x, Calendar cal) throws SQLException;

    void setAsDate(Date x, Calendar cal) throws SQLException;

    void setAsTime(Time x, Calendar cal) throws SQLException;

    /**
     * The length is a boxed Long, so callers may pass null when no length is given.
     */
    void setAsBinaryStream(InputStream x, Long length) throws SQLException;

    void setAsCharacterStream(Reader x, Long length) throws SQLException;

    void setAsRowId(RowId x) throws SQLException;
}

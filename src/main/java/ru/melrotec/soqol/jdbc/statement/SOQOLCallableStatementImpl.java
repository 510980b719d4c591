/*
 * Runs stored-procedure calls on top of the prepared-statement class, and output values are read
 * only by parameter index. registerOutParameter stores a JDBC SQL type on the entry that the
 * shared bindParams collection holds for an index. Each index-based getter then reads that same
 * entry through the entry's own conversion method. Every such getter copies the entry's null state
 * into the private wasNull flag, which is what wasNull() later returns. Every method that
 * addresses a parameter by name throws SQLFeatureNotSupportedException, and the whole parameter
 * set is checked before the parent's fillParams runs.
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
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

import ru.melrotec.soqol.jdbc.api.SOQOLBindParam;
import ru.melrotec.soqol.jdbc.api.SOQOLCallableStatement;
import ru.melrotec.soqol.jdbc.api.SOQOLClientInfo;
import ru.melrotec.soqol.jdbc.api.SOQOLConnection;
import ru.melrotec.soqol.jdbc.api.SOQOLJDBCLib;
import ru.melrotec.soqol.jdbc.utils.SOQOLConstants;
import ru.melrotec.soqol.jdbc.utils.typeconv.SOQOLObjectDataGetter;

/**
 * Shares the bindParams collection and the closed check with the parent class. The only state this
 * class adds is the wasNull flag.
 */
public class SOQOLCallableStatementImpl extends SOQOLPreparedStatementImpl implements SOQOLCallableStatement {

    /**
     * Holds the null state of the value read by the most recent index-based getter, and stays
     * false until the first read. It is one field for all parameters, so wasNull() must be called
     * right after the getter it should describe; a later read of any other index overwrites it.
     */
    private boolean wasNull = false;

    /**
     * Passes every argument unchanged to the prepared-statement constructor and does no further
     * setup.
     */
    public SOQOLCallableStatementImpl(
            SOQOLJDBCLib jdbcLibHolder,
            SOQOLConnection connection,
            SOQOLClientInfo clientInfo,
            Charset charset,
            String sql
    ) throws SQLException {
        super(jdbcLibHolder, connection, clientInfo, charset, sql);
    }

    /**
     * Does the closed check first, so a closed statement throws before any bind entry is looked up
     * or changed.
     */
    @Override
    public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
        checkClosedAndThrowException();
        // Records only the SQL type on the entry for parameterIndex; reading the value back is
        // left to the getters below.
        bindParams.getParam(parameterIndex).setOutSqlType(sqlType);
    }

    /**
     * Delegates to the two-argument form, so only sqlType reaches the bind entry and scale is not
     * passed on. A later getBigDecimal(int) therefore sees no scale from this call.
     */
    @Override
    public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
        registerOutParameter(parameterIndex, sqlType);
    }

    /**
     * Only reports the flag left by the latest index-based getter. It inspects no parameter
     * itself, so before any read it returns false.
     */
    @Override
    public boolean wasNull() throws SQLException {
        checkClosedAndThrowException();
        return wasNull;
    }

    @Override
    public String getString(int parameterIndex) throws SQLException {
        checkClosedAndThrowException();
        SOQOLBindParam bindParam = bindParams.getParam(parameterIndex);

        // The finally block sets wasNull even when getAsString throws, so after a failed
        // conversion wasNull() still tells whether the entry held null. What a null entry returns
        // here is decided by getAsString.
        try {
            return bindParam.getAsString();
        } finally {
            wasNull = bindParam.isNull();
        }
    }

    /**
     * Follows the same order as getString: closed check, entry lookup, conversion by the entry,
     * then wasNull in finally. A primitive boolean cannot be null, so a null output can be
     * detected only through wasNull().
     */
    @Override
    public boolean getBoolean(int parameterIndex) throws SQLException {
        checkClosedAndThrowException();
        SOQOLBindParam bindParam = bindParams.getParam(parameterIndex);

        try {
            return bindParam.getAsBoolean();
        } finally {
            wasNull = bindParam.isNull();
        }
    }

    /**
     * Narrowing to byte, and any range handling, happen inside getAsByte. This method adds only
     * the closed check and the wasNull update.
     */
    @Override
    public byte getByte(int parameterIndex) throws SQLException {
        checkClosedAndThrowException();
        SOQOLBindParam bindParam = bindParams.getParam(parameterIndex);

        try {
            return bindParam.getAsByte();
        } finally {
            wasNull = bindParam.isNull();
        }
    }

    @Override
    public short getShort(int parameterIndex) throws SQLException {
        checkClosedAndThrowException();
        SOQOLBindParam bindParam = bindParams.getParam(parameterIndex);

        try {
            return bindParam.getAsShort();
        } finally {
            wasNull = bindParam.isNull();
        }
    }

    /**
     * As with the other primitive getters, a null entry can only be told apart from a real value
     * through wasNull(), because an int result cannot be null.
     */
    @Override
    public int getInt(int parameterIndex) throws SQLException {
        checkClosedAndThrowException();
        SOQOLBindParam bindParam = bindParams.getParam(parameterIndex);

        try {
            return bindParam.getAsInt();
        } finally {
            wasNull = bindParam.isNull();
        }
    }

    @Override
    public long getLong(int parameterIndex) throws SQLException {
        checkClosedAndThrowException();
        SOQOLBindParam bindParam = bindParams.getParam(parameterIndex);

        try {
            return bindParam.getAsLong();
        } finally {
            wasNull = bindParam.isNull();
        }
    }

    /**
     * float and double reads keep the same order as the other getters, and wasNull is set in
     * finally whether or not the conversion succeeds.
     */
    @Override
    public float getFloat(int parameterIndex) throws SQLException {
        checkClosedAndThrowException();
        SOQOLBindParam bindParam = bindParams.getParam(parameterIndex);

        try {
            return bindParam.getAsFloat();
        } finally {
            wasNull = bindParam.isNull();
        }
    }

    @Override
    public double getDouble(int parameterIndex) throws SQLException {
        checkClosedAndThrowException();
        SOQOLBindParam bindParam = bindParams.getParam(parameterIndex);

        try {
            return bindParam.getAsDouble();
        } finally {
            wasNull = bindParam.isNull();
        }
    }

    /**
     * Passes the caller's scale to the entry's getAsBigDecimal(int) overload. This is the only
     * path in this class where a scale reaches the entry.
     */
    @Override
    public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException {
        checkClosedAndThrowException();
        SOQOLBindParam bindParam = bindParams.getParam(parameterIndex);

        try {
            return bindParam.getAsBigDecimal(scale);
        } finally {
            wasNull = bindParam.isNull();
        }
    }

    /**
     * Returns the entry's value as bytes, and wasNull is updated in finally as in the other
     * getters.
     */
    @Override
    public byte[] getBytes(int parameterIndex) throws SQLException {
        checkClosedAndThrowException();
        SOQOLBindParam bindParam = bindParams.getParam(parameterIndex);

        try {
            return bindParam.getAsBytes();
        } finally {
            wasNull = bindParam.isNull();
        }
    }

    /**
     * Calendar.getInstance() supplies the JVM default time zone and locale. getDate(int, Calendar)
     * then does the closed check, the conversion and the wasNull update.
     */
    @Override
    public Date getDate(int parameterIndex) throws SQLException {
        return getDate(parameterIndex, Calendar.getInstance());
    }

    /**
     * Uses the default-zone Calendar in the same way as getDate(int), so all the work happens in
     * getTime(int, Calendar).
     */
    @Override
    public Time getTime(int parameterIndex) throws SQLException {
        return getTime(parameterIndex, Calendar.getInstance());
    }

    /**
     * Uses the default-zone Calendar in the same way, and getTimestamp(int, Calendar) does the
     * closed check and sets wasNull.
     */
    @Override
    public Timestamp getTimestamp(int parameterIndex) throws SQLException {
        return getTimestamp(parameterIndex, Calendar.getInstance());
    }

    @Override
    public Object getObject(int parameterIndex) throws SQLException {
        // Return default convertation
        SOQOLBindParam bindParam = bindParams.getParam(parameterIndex);
        // The target class is the one tied to the JDBC type recorded on the entry. getObject(int,
        // Class) then does the closed check, the conversion and the wasNull update. The entry
        // lookup here runs before that closed check.
        Class<?> dstClass = bindParam.getParamVJType().getSOQOLSQLType().getClazz();
        return getObject(parameterIndex, dstClass);
    }

    /**
     * The no-scale BigDecimal read leaves any scale or rounding to the entry's getAsBigDecimal().
     */
    @Override
    public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
        checkClosedAndThrowException();
        SOQOLBindParam bindParam = bindParams.getParam(parameterIndex);

        try {
            return bindParam.getAsBigDecimal();
        } finally {
            wasNull = bindParam.isNull();
        }
    }

    @Override
    public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException {
        SOQOLBindParam bindParam = bindParams.getParam(parameterIndex);
        SOQOLConstants.SOQOLJdbcType jdbcType = bindParam.getParamVJType();
        String typeName = jdbcType.getSOQOLSQLType().getTypeName();
        // A null map, or a map without the entry's SQL type name as a key, falls back to the
        // type's default class, the same class getObject(int) uses. For example, if the type name
        // is "T" and the map holds "T" -> String.class, the value is converted to String. A map
        // holding only other keys makes getOrDefault return the default class.
        Class<?> dstClazz = map != null ? (map.getOrDefault(typeName, jdbcType.getSOQOLSQLType().getClazz())) :
                            jdbcType.getSOQOLSQLType().getClazz();
        return getObject(parameterIndex, dstClazz);
    }

    /**
     * Ref, Blob, Clob and Array are not readable by index. Each call throws
     * SQLFeatureNotSupportedException with SQLState HYC00 and skips the closed check.
     */
    @Override
    public Ref getRef(int parameterIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::getRef: not supported", "HYC00");
    }

    @Override
    public Blob getBlob(int parameterIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::getBlob: not supported", "HYC00");
    }

    @Override
    public Clob getClob(int parameterIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::getClob: not supported", "HYC00");
    }

    @Override
    public Array getArray(int parameterIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::getArray: not supported", "HYC00");
    }

    @Override
    public Date getDate(int parameterIndex, Calendar calendar) throws SQLException {
        checkClosedAndThrowException();
        SOQOLBindParam bindParam = bindParams.getParam(parameterIndex);

        // The calendar goes straight to the entry's getAsDate, which decides how it is applied.
        // wasNull is set in finally, so it is updated even if the conversion throws.
        try {
            return bindParam.getAsDate(calendar);
        } finally {
            wasNull = bindParam.isNull();
        }
    }

    @Override
    public Time getTime(int parameterIndex, Calendar calendar) throws SQLException {
        checkClosedAndThrowException();
        SOQOLBindParam bindParam = bindParams.getParam(parameterIndex);

        try {
            // Same pattern as getDate(int, Calendar), with the calendar handed to the entry's
            // getAsTime.
            return bindParam.getAsTime(calendar);
        } finally {
            wasNull = bindParam.isNull();
        }
    }

    @Override
    public Timestamp getTimestamp(int parameterIndex, Calendar calendar) throws SQLException {
        checkClosedAndThrowException();
        SOQOLBindParam bindParam = bindParams.getParam(parameterIndex);

        try {
            // Same pattern again, with the calendar handed to the entry's getAsTimestamp.
            return bindParam.getAsTimestamp(calendar);
        } finally {
            wasNull = bindParam.isNull();
        }
    }

    @Override
    public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException {
        // Only registerOutParameter(int, int) and its scale overload record anything. This
        // typeName form and all three name-based forms throw HYC00, and the numeric suffix in each
        // message tells the four overloads apart.
        throw new SQLFeatureNotSupportedException("CallableStatement::registerOutParameter1: not supported", "HYC00");
    }

    @Override
    public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::registerOutParameter2: not supported", "HYC00");
    }

    @Override
    public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::registerOutParameter3: not supported", "HYC00");
    }

    @Override
    public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::registerOutParameter4: not supported", "HYC00");
    }

    @Override
    public URL getURL(int parameterIndex) throws SQLException {
        // Reading a URL output by index is not supported, and the call throws without a closed
        // check.
        throw new SQLFeatureNotSupportedException("CallableStatement::getURL: not supported", "HYC00");
    }

    @Override
    public void setURL(String parameterName, URL val) throws SQLException {
        // From here on, every method that addresses a parameter by name throws
        // SQLFeatureNotSupportedException, setters and getters alike. Those up to setNClob(String,
        // Reader, long) carry SQLState HYC00.
        throw new SQLFeatureNotSupportedException("CallableStatement::setURL: not supported", "HYC00");
    }

    @Override
    public void setNull(String parameterName, int sqlType) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::setNull: not supported", "HYC00");
    }

    @Override
    public void setBoolean(String parameterName, boolean x) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::setBoolean: not supported", "HYC00");
    }

    @Override
    public void setByte(String parameterName, byte x) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::setByte: not supported", "HYC00");
    }

    @Override
    public void setShort(String parameterName, short x) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::setShort: not supported", "HYC00");

    }

    @Override
    public void setInt(String parameterName, int x) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::setInt: not supported", "HYC00");
    }

    @Override
    public void setLong(String parameterName, long x) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::setLong: not supported", "HYC00");
    }

    @Override
    public void setFloat(String parameterName, float x) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::setFloat: not supported", "HYC00");
    }

    @Override
    public void setDouble(String parameterName, double x) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::setDouble: not supported", "HYC00");
    }

    @Override
    public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::setBigDecimal: not supported", "HYC00");
    }

    @Override
    public void setString(String parameterName, String x) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::setString: not supported", "HYC00");
    }

    @Override
    public void setBytes(String parameterName, byte[] x) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::setBytes: not supported", "HYC00");
    }

    @Override
    public void setDate(String parameterName, Date x) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::setDate: not supported", "HYC00");
    }

    @Override
    public void setTime(String parameterName, Time x) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::setTime: not supported", "HYC00");
    }

    @Override
    public void setTimestamp(String parameterName, Timestamp x) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::setTimestamp: not supported", "HYC00");
    }

    @Override
    public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::setAsciiStream: not supported", "HYC00");
    }

    @Override
    public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::setBinaryStream: not supported", "HYC00");
    }

    @Override
    public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::setObject: not supported", "HYC00");
    }

    @Override
    public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::setObject: not supported", "HYC00");
    }

    @Override
    public void setObject(String parameterName, Object x) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::setObject: not supported", "HYC00");
    }

    @Override
    public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::setCharacterStream: not supported", "HYC00");
    }

    @Override
    public void setDate(String parameterName, Date x, Calendar cal) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::setDate: not supported", "HYC00");
    }

    @Override
    public void setTime(String parameterName, Time x, Calendar cal) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::setTime: not supported", "HYC00");
    }

    @Override
    public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::setTimestamp: not supported", "HYC00");
    }

    @Override
    public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::setNull: not supported", "HYC00");
    }

    @Override
    public String getString(String parameterName) throws SQLException {
        // Name-based getters are unsupported in the same way, so output values can be fetched only
        // with the int-index getters above.
        throw new SQLFeatureNotSupportedException("CallableStatement::getString: not supported", "HYC00");
    }

    @Override
    public boolean getBoolean(String parameterName) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::getBoolean: not supported", "HYC00");
    }

    @Override
    public byte getByte(String parameterName) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::getByte: not supported", "HYC00");
    }

    @Override
    public short getShort(String parameterName) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::getShort: not supported", "HYC00");
    }

    @Override
    public int getInt(String parameterName) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::getInt: not supported", "HYC00");
    }

    @Override
    public long getLong(String parameterName) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::getLong: not supported", "HYC00");
    }

    @Override
    public float getFloat(String parameterName) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::getFloat: not supported", "HYC00");
    }

    @Override
    public double getDouble(String parameterName) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::getDouble: not supported", "HYC00");
    }

    @Override
    public byte[] getBytes(String parameterName) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::getBytes: not supported", "HYC00");
    }

    @Override
    public Date getDate(String parameterName) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::getDate: not supported", "HYC00");
    }

    @Override
    public Time getTime(String parameterName) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::getTime: not supported", "HYC00");
    }

    @Override
    public Timestamp getTimestamp(String parameterName) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::getTimestamp: not supported", "HYC00");
    }

    @Override
    public Object getObject(String parameterName) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::getObject: not supported", "HYC00");
    }

    @Override
    public BigDecimal getBigDecimal(String parameterName) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::getBigDecimal: not supported", "HYC00");
    }

    @Override
    public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::getBigDecimal: not supported", "HYC00");
    }

    @Override
    public Ref getRef(String parameterName) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::getRef: not supported", "HYC00");
    }

    @Override
    public Blob getBlob(String parameterName) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::getBlob: not supported", "HYC00");
    }

    @Override
    public Clob getClob(String parameterName) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::getClob: not supported", "HYC00");
    }

    @Override
    public Array getArray(String parameterName) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::getArray: not supported", "HYC00");
    }

    @Override
    public Date getDate(String parameterName, Calendar cal) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::getDate: not supported", "HYC00");
    }

    @Override
    public Time getTime(String parameterName, Calendar cal) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::getTime: not supported", "HYC00");
    }

    @Override
    public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::getTimestamp: not supported", "HYC00");
    }

    @Override
    public URL getURL(String parameterName) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::getURL: not supported", "HYC00");
    }

    @Override
    public RowId getRowId(int parameterIndex) throws SQLException {
        // RowId cannot be read by index or by name, and setRowId by name also throws.
        throw new SQLFeatureNotSupportedException("CallableStatement::getRowId: not supported", "HYC00");
    }

    @Override
    public RowId getRowId(String parameterName) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::getRowId: not supported", "HYC00");
    }

    @Override
    public void setRowId(String parameterName, RowId x) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::setRowId: not supported", "HYC00");
    }

    @Override
    public void setNString(String parameterName, String value) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::setNString: not supported", "HYC00");
    }

    @Override
    public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::setNCharacterStream: not supported", "HYC00");
    }

    @Override
    public void setNClob(String parameterName, NClob value) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::setNClob: not supported", "HYC00");
    }

    @Override
    public void setClob(String parameterName, Reader reader, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::setClob: not supported", "HYC00");
    }

    @Override
    public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::setBlob: not supported", "HYC00");
    }

    @Override
    public void setNClob(String parameterName, Reader reader, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::setNClob: not supported", "HYC00");
    }

    @Override
    public NClob getNClob(int parameterIndex) throws SQLException {
        // NClob, SQLXML, NString and NCharacterStream getters throw by index as well as by name.
        throw new SQLFeatureNotSupportedException("CallableStatement::getNClob: not supported", "HYC00");
    }

    @Override
    public NClob getNClob(String parameterName) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::getNClob: not supported", "HYC00");
    }

    @Override
    public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::getNClob: not supported", "HYC00");
    }

    @Override
    public SQLXML getSQLXML(int parameterIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::getSQLXML: not supported", "HYC00");
    }

    @Override
    public SQLXML getSQLXML(String parameterName) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::getSQLXML: not supported", "HYC00");
    }

    @Override
    public String getNString(int parameterIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::getNString: not supported", "HYC00");
    }

    @Override
    public String getNString(String parameterName) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::getNString: not supported", "HYC00");
    }

    @Override
    public Reader getNCharacterStream(int parameterIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::getNCharacterStream: not supported", "HYC00");
    }

    @Override
    public Reader getNCharacterStream(String parameterName) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::getNCharacterStream: not supported", "HYC00");
    }

    @Override
    public Reader getCharacterStream(int parameterIndex) throws SQLException {
        // This is the one stream getter that works by index. It asks getObject(int, Class) for a
        // Reader, so SOQOLObjectDataGetter converts from the entry's output type, and a null entry
        // yields null.
        return getObject(parameterIndex, Reader.class);
    }

    @Override
    public Reader getCharacterStream(String parameterName) throws SQLException {
        // Reading a character stream by name is not supported, like every other name-based access.
        throw new SQLFeatureNotSupportedException("CallableStatement::getCharacterStream :not supported", "HYC00");
    }

    @Override
    public void setBlob(String parameterName, Blob x) throws SQLException {
        // From here, the name-based methods use the one-argument SQLFeatureNotSupportedException
        // constructor, so getSQLState() on the thrown exception is null rather than HYC00. Code
        // that branches on SQLState sees these differently from the methods above.
        throw new SQLFeatureNotSupportedException("CallableStatement::setBlob: not supported");
    }

    @Override
    public void setClob(String parameterName, Clob x) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::setClob: not supported");
    }

    @Override
    public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::setAsciiStream: not supported");
    }

    @Override
    public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::setBinaryStream: not supported");
    }

    @Override
    public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::setCharacterStream: not supported");
    }

    @Override
    public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::setAsciiStream: not supported");
    }

    @Override
    public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::setBinaryStream: not supported");
    }

    @Override
    public void setCharacterStream(String parameterName, Reader reader) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::setCharacterStream: not supported");
    }

    @Override
    public void setNCharacterStream(String parameterName, Reader value) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::setNCharacterStream: not supported");
    }

    @Override
    public void setClob(String parameterName, Reader reader) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::setClob: not supported");
    }

    @Override
    public void setBlob(String parameterName, InputStream inputStream) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::setBlob: not supported");
    }

    @Override
    public void setNClob(String parameterName, Reader reader) throws SQLException {
        throw new SQLFeatureNotSupportedException("CallableStatement::setNClob: not supported");

    }

    @Override
    public <T> T getObject(int parameterIndex, Class<T> dstType) throws SQLException {
        // The closed check comes first here, and every caller that routes through this method
        // (getObject(int), getObject(int, Map), getCharacterStream(int)) gets it at this point.
        checkClosedAndThrowException();
        SOQOLBindParam bindParam = bindParams.getParam(parameterIndex);
        // The source class comes from mapping the entry's getOutSoqolCType() type index through
        // SOQOLConstants to a JDBC type and taking that type's class. getObject(int) and
        // getObject(int, Map) pick dstType from getParamVJType() instead, so source and target may
        // differ, and the data getter converts between them.
        Class<?> srcType = SOQOLConstants.getInstance().getVJTypeByVCType(bindParam.getOutSoqolCType().getTypeIdx()).getSOQOLSQLType().getClazz() ;
        // SOQOLObjectDataGetter does the conversion from srcType to dstType using the bind entry's
        // data.
        T obj = SOQOLObjectDataGetter.getData(bindParam, srcType, dstType);
        // Unlike the getters above, wasNull is set only after getData returns normally, so if
        // getData throws, wasNull keeps the value from the previous read.
        wasNull = bindParam.isNull();
        // A null entry returns null whatever getData produced, so callers of every type get null
        // for a null output.
        return wasNull ? null : obj;
    }

    @Override
    public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
        // The typed getObject by name also throws, with no SQLState.
        throw new SQLFeatureNotSupportedException("CallableStatement::getObject: not supported");
    }

    @Override
    protected int fillParams() throws SQLException {
        // The whole bind set goes through checkParamsAndThrowException first, so a failing check
        // throws before the parent's fillParams runs. The parent's int result is returned
        // unchanged.
        bindParams.checkParamsAndThrowException();
        return super.fillParams();
    }
}

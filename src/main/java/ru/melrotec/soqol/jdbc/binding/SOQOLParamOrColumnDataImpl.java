/*
 * Converts the raw bytes held for one statement parameter or result column into the Java values
 * that JDBC getters return. Subclasses fill rawData through readRawData, which receives the C type
 * wanted, and also supply the column's JDBC type and charset. The caller first sets the out C
 * type; each getAs method switches on it, requests a matching C type, and decodes rawData with
 * SOQOLUtils. Unsupported pairs go to checkAndThrowException with SOQOL_TYPE_CONVERSION. LOB
 * values are drained through an inner InputStream that calls readRawData again whenever the buffer
 * runs out, until readStatus reaches READ_STATE_DONE.
 */
package ru.melrotec.soqol.jdbc.binding;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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

import ru.melrotec.soqol.jdbc.api.SOQOLJDBCLib;
import ru.melrotec.soqol.jdbc.api.SOQOLParamOrColumnData;
import ru.melrotec.soqol.jdbc.types.rowid.SOQOLRowIdFactory;
import ru.melrotec.soqol.jdbc.utils.SOQOLConstants;
import ru.melrotec.soqol.jdbc.utils.SOQOLDriverParams;
import ru.melrotec.soqol.jdbc.utils.SOQOLUtils;
import ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils;
import ru.melrotec.soqol.jdbc.utils.logging.SOQOLLogging;

import static ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils.SOQOL_LOB_READ_WRITE;
import static ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils.SOQOL_TYPE_CONVERSION;

/**
 * Common base class for binary proccessing of any external data (from binary to(!)out param/column (JDBC). Data may be stored in different formats
 * (binary, text) and/or types (VJ_<TYPE>) including BLOB/CLOB.
 * 
 */
public abstract class SOQOLParamOrColumnDataImpl implements SOQOLParamOrColumnData {
	
	//read rawData from IO stage
	protected static final int READ_STATE_NONE = 0;
	/**
	 * Values of readStatus; the inner stream treats only READ_STATE_DONE as end of data, and any
	 * other value makes it fetch another chunk.
	 */
	protected static final int READ_STATE_CHUNK = 1;
	/**
	 * Marks that no more chunks follow the current rawData, so an exhausted buffer ends the
	 * stream.
	 */
	protected static final int READ_STATE_DONE = 2;
	
	/**
	 * Common implementation for read chunked data from rs
	 */
	protected abstract void readRawData(SOQOLConstants.SOQOLCType requestedSOQOLCType) throws SQLException;
	/**
	 * Abstract getter for known Column data type
	 */
	protected abstract SOQOLConstants.SOQOLJdbcType getParamOrColumnSOQOLJDBCType();
	//get datatransformation charset
	protected abstract Charset getCharset();
	
	//container with data read from rs one time
	protected byte[] rawData = null;
	//binary data type, requested by JDBC for appropriated transormer
	private SOQOLConstants.SOQOLCType outSoqolCType = SOQOLConstants.SOQOLCType.VC_UNKHOWN;
	
	/**
	 * Within this class only resetReadStatus assigns it; the inner stream reads it to tell the
	 * final chunk from an intermediate one.
	 */
	protected int readStatus;
	/**
	 * Supplies the buffer size used when a whole LOB is copied into a String or byte array.
	 */
	final protected SOQOLJDBCLib jdbcLibHolder;

	protected SOQOLParamOrColumnDataImpl(SOQOLJDBCLib jdbcLibHolder) {
		this.jdbcLibHolder = jdbcLibHolder;
	}

	/**
	 * Returns the chunk state to READ_STATE_NONE, so a stream opened afterwards will not stop at
	 * the first exhausted buffer.
	 */
	public void resetReadStatus(){
		readStatus = READ_STATE_NONE;
	}
	
	/**
	 * A null array makes isNull report SQL NULL, and the getters then return their default value.
	 */
	public void setRawData(byte[] rawData) {
		this.rawData = rawData;
	}
	
	/**
	 * Reflects only the current buffer and triggers no read, so a result taken before readRawData
	 * has run may not match the stored value.
	 */
	@Override
	public boolean isNull() {
		return null==rawData;
	}

	/**
	 * Maps the index through the SOQOLConstants lookup to a VJ type, then takes that type's C
	 * type.
	 */
	@Override
    public void setOutSoqolCTypeIdx(int idx) {
		setOutSoqolCType(SOQOLConstants.getInstance().getVJTypeByVCType(idx).getSOQOLCType());
	}
	
	@Override
	public SOQOLConstants.SOQOLCType getOutSoqolCType() {
		return outSoqolCType;
	}
	
	/**
	 * Null becomes VC_UNKHOWN, which no getAs switch lists, so a later conversion on non-null data
	 * ends in the type-conversion error.
	 */
	@Override
	public void setOutSoqolCType(SOQOLConstants.SOQOLCType outSoqolCType) {
		this.outSoqolCType = outSoqolCType!=null?outSoqolCType:SOQOLConstants.SOQOLCType.VC_UNKHOWN;
		if(SOQOLLogging.isLoggable(Level.FINE))
		    SOQOLLogging.fine("setOutSoqolCType:" + this.outSoqolCType.name());
	}

	/**
	 * Numeric types are requested as VC_CHAR text and decoded with the charset; date and time
	 * types are read in native form and formatted; CHAR and BINARY depend on the column's JDBC
	 * type.
	 */
	@Override
	public String getAsString() throws SQLException {
		String res = null;
		
		switch (outSoqolCType) {
			case VC_INT:
			case VC_INT64: {
				readRawData(SOQOLConstants.SOQOLCType.VC_CHAR);
				res = SOQOLUtils.rawString(rawData, getCharset());
				break;
			}
			case VC_FLOAT:
			case VC_DOUBLE:
			case VC_NUMERIC: {
				readRawData(SOQOLConstants.SOQOLCType.VC_CHAR);
				res = SOQOLUtils.rawString(rawData, getCharset());
				break;
			}
			case VC_DATE: {
				readRawData(SOQOLConstants.SOQOLCType.VC_DATE);
				res = SOQOLUtils.rawStringFromDate(rawData, outSoqolCType);
				break;
			}
			case VC_TIME: {
				readRawData(SOQOLConstants.SOQOLCType.VC_TIME);
				res = SOQOLUtils.rawStringFromTime(rawData, outSoqolCType);
				break;
			}
			case VC_TIMESTAMP: {
				readRawData(SOQOLConstants.SOQOLCType.VC_TIMESTAMP);
				res = SOQOLUtils.rawStringFromTimestamp(rawData, outSoqolCType);
				break;
			}
			case VC_CHAR: {
				readRawData(SOQOLConstants.SOQOLCType.VC_CHAR);
				if (null != rawData){
					// For a CLOB, rawData holds only the current chunk, so getLobAsString streams
					// the remaining chunks and joins the full text.
					if(SOQOLConstants.SOQOLJdbcType.VJ_CLOB == getParamOrColumnSOQOLJDBCType()){
						res = getLobAsString(SOQOLConstants.SOQOLCType.VC_CHAR);
					} else {
					    res = SOQOLUtils.rawString(rawData, getCharset());
					}
				}
				break;
			}
			case VC_BINARY: {
				readRawData(SOQOLConstants.SOQOLCType.VC_BINARY);
				if (null != rawData){
					switch (getParamOrColumnSOQOLJDBCType()) {
						case VJ_BLOB:{
							res = getLobAsString(SOQOLConstants.SOQOLCType.VC_BINARY);
							break;
						}
						// A ROWID column is rendered through its row-id object rather than decoded
						// as characters.
						case VJ_ROWID:{
							res = SOQOLRowIdFactory.getSOQOLRowId(rawData).toString();
							break;
						}
						default:{
						    res = SOQOLUtils.rawString(rawData, getCharset());
						    break;
						}
					}
				}
				break;
			}
			// VC_CHAR16 and VC_UNKHOWN, among others, fall here; if checkAndThrowException
			// returns, null is returned.
			default: {
				SOQOLExceptionUtils.checkAndThrowException(SOQOL_TYPE_CONVERSION,
						SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_TYPE_CONVERSION),
						null,
						null,
						String.format("<%s> -> <%s>", outSoqolCType.name(), "String"));
				break;
			}
		}
		
		return res;
	}

	/**
	 * Every out type is read as VC_INT, and any nonzero value is true, so 5 gives true and 0 gives
	 * false. A null value returns false before the type switch runs, so no conversion error is
	 * raised.
	 */
	@Override
	public boolean getAsBoolean() throws SQLException {
		boolean res = false;
		
		readRawData(SOQOLConstants.SOQOLCType.VC_INT);
		if (null != rawData){
			switch (outSoqolCType) {
				case VC_INT:
				case VC_INT64:
				case VC_FLOAT:
				case VC_DOUBLE:
				case VC_NUMERIC:
				case VC_CHAR: {
					res = 0 != SOQOLUtils.rawInt(rawData, outSoqolCType);
					break;
				}
				default: {
					SOQOLExceptionUtils.checkAndThrowException(SOQOL_TYPE_CONVERSION,
							SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_TYPE_CONVERSION),
							null,
							null,
							String.format("<%s> -> <%s>", outSoqolCType.name(), "Boolean"));
					break;
				}
			}
		}
		return res;
	}
	
	/**
	 * The cast keeps only the low 8 bits of the int: for example, 300 (0x12C) becomes 44 (0x2C).
	 */
	@Override
	public byte getAsByte() throws SQLException {
		byte res = 0;
		
		readRawData(SOQOLConstants.SOQOLCType.VC_INT);
		if (null != rawData){
			switch (outSoqolCType) {
				case VC_INT:
				case VC_INT64:
				case VC_FLOAT:
				case VC_DOUBLE:
				case VC_NUMERIC:
				case VC_CHAR: {
					res = (byte)SOQOLUtils.rawInt(rawData, outSoqolCType);
					break;
				}
				default: {
					SOQOLExceptionUtils.checkAndThrowException(SOQOL_TYPE_CONVERSION,
							SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_TYPE_CONVERSION),
							null,
							null,
							String.format("<%s> -> <%s>", outSoqolCType.name(), "Byte"));
					break;
				}
			}
		}

		return res;
	}

	/**
	 * The cast keeps the low 16 bits: for example, 70000 becomes 70000 − 65536 = 4464.
	 */
	@Override
	public short getAsShort() throws SQLException {
		short res = 0;
		
		readRawData(SOQOLConstants.SOQOLCType.VC_INT);
		if (null != rawData){
			switch (outSoqolCType) {
				case VC_INT:
				case VC_INT64:
				case VC_FLOAT:
				case VC_DOUBLE:
				case VC_NUMERIC:
				case VC_CHAR: {
					res = (short)SOQOLUtils.rawInt(rawData, outSoqolCType);
					break;
				}
				default: {
					SOQOLExceptionUtils.checkAndThrowException(SOQOL_TYPE_CONVERSION,
							SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_TYPE_CONVERSION),
							null,
							null,
							String.format("<%s> -> <%s>", outSoqolCType.name(), "Short"));
					break;
				}
			}
		}

		return res;
	}

	@Override
	public int getAsInt() throws SQLException {
		int res = 0;
		
		readRawData(SOQOLConstants.SOQOLCType.VC_INT);
		if (null != rawData){
			switch (outSoqolCType) {
				case VC_INT:
				case VC_INT64:
				case VC_FLOAT:
				case VC_DOUBLE:
				case VC_NUMERIC:
				case VC_CHAR: {
					res = SOQOLUtils.rawInt(rawData, outSoqolCType);
					break;
				}
				default: {
					SOQOLExceptionUtils.checkAndThrowException(SOQOL_TYPE_CONVERSION,
							SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_TYPE_CONVERSION),
							null,
							null,
							String.format("<%s> -> <%s>", outSoqolCType.name(), "Integer"));
					break;
				}
			}
		}

		return res;
	}

	/**
	 * Requests VC_INT64 rather than VC_INT, so the full 64-bit range reaches rawLong.
	 */
	@Override
	public long getAsLong() throws SQLException {
		long res = 0;
		
		readRawData(SOQOLConstants.SOQOLCType.VC_INT64);
		if (null != rawData){
			switch (outSoqolCType) {
				case VC_INT:
				case VC_INT64:
				case VC_FLOAT:
				case VC_DOUBLE:
				case VC_NUMERIC:
				case VC_CHAR: {
					res = SOQOLUtils.rawLong(rawData, outSoqolCType);
					break;
				}
				default: {
					SOQOLExceptionUtils.checkAndThrowException(SOQOL_TYPE_CONVERSION,
							SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_TYPE_CONVERSION),
							null,
							null,
							String.format("<%s> -> <%s>", outSoqolCType.name(), "Long"));
					break;
				}
			}
		}

		return res;
	}

	@Override
	public float getAsFloat() throws SQLException {
		float res = 0;
		
		readRawData(SOQOLConstants.SOQOLCType.VC_FLOAT);
		if (null != rawData){
			switch (outSoqolCType) {
				case VC_INT:
				case VC_INT64:
				case VC_FLOAT:
				case VC_DOUBLE:
				case VC_NUMERIC:
				case VC_CHAR: {
					res = SOQOLUtils.rawFloat(rawData, outSoqolCType);
					break;
				}
				default: {
					SOQOLExceptionUtils.checkAndThrowException(SOQOL_TYPE_CONVERSION,
							SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_TYPE_CONVERSION),
							null,
							null,
							String.format("<%s> -> <%s>", outSoqolCType.name(), "Float"));
					break;
				}
			}
		}

		return res;
	}

	@Override
	public double getAsDouble() throws SQLException {
		double res = 0;
		
		readRawData(SOQOLConstants.SOQOLCType.VC_DOUBLE);
		if (null != rawData){
			switch (outSoqolCType) {
				case VC_INT:
				case VC_INT64:
				case VC_FLOAT:
				case VC_DOUBLE:
				case VC_NUMERIC:
				case VC_CHAR: {
					res = SOQOLUtils.rawDouble(rawData, outSoqolCType);
					break;
				}
				default: {
					SOQOLExceptionUtils.checkAndThrowException(SOQOL_TYPE_CONVERSION,
							SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_TYPE_CONVERSION),
							null,
							null,
							String.format("<%s> -> <%s>", outSoqolCType.name(), "Double"));
					break;
				}
			}
		}

		return res;
	}

	/**
	 * Every type is requested as VC_CHAR text and parsed as a decimal, so numeric values do not
	 * pass through binary floating point.
	 */
	@Override
	public BigDecimal getAsBigDecimal() throws SQLException {
		BigDecimal res = null;
		
		readRawData(SOQOLConstants.SOQOLCType.VC_CHAR);
		if (null != rawData){
			switch (outSoqolCType) {
				case VC_INT:
				case VC_INT64:
				case VC_FLOAT:
				case VC_DOUBLE:
				case VC_NUMERIC:
				case VC_CHAR: {
					res = SOQOLUtils.rawBigDecimal(SOQOLUtils.rawString(rawData, getCharset()), outSoqolCType);
					break;
				}
				default: {
					SOQOLExceptionUtils.checkAndThrowException(SOQOL_TYPE_CONVERSION,
							SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_TYPE_CONVERSION),
							null,
							null,
							String.format("<%s> -> <%s>", outSoqolCType.name(), "BigDecimal"));
					break;
				}
			}
		}

		return res;
	}

	@Override
	public BigDecimal getAsBigDecimal(int scale) throws SQLException {
		BigDecimal res = getAsBigDecimal();
		
		// Null passes through. The rounding mode comes from driver parameters: under HALF_UP, for
		// example, 1.235 at scale 2 becomes 1.24.
		return null==res?res:res.setScale(scale, SOQOLDriverParams.getDriverRoundingMode());
	}

	/**
	 * Fixed-size types are read in their own out type and returned as raw bytes; CHAR and BINARY
	 * return the buffer, or the whole LOB for CLOB and BLOB columns.
	 */
	@Override
	public byte[] getAsBytes() throws SQLException {
		byte[] res = null;
		
		switch (outSoqolCType) {
			case VC_INT: 
			case VC_INT64:
			case VC_FLOAT:
			case VC_DOUBLE:
			case VC_NUMERIC:
			case VC_DATE:
			case VC_TIME:
			case VC_TIMESTAMP: {
				readRawData(outSoqolCType);
				if (null != rawData)
					res = rawData;
				break;
			}
			case VC_CHAR: {
				readRawData(SOQOLConstants.SOQOLCType.VC_CHAR);
				if (null != rawData){
					if(SOQOLConstants.SOQOLJdbcType.VJ_CLOB == getParamOrColumnSOQOLJDBCType()){
						// The whole CLOB is assembled chunk by chunk; the first chunk alone would
						// be incomplete.
						res = getLobAsBytes(SOQOLConstants.SOQOLCType.VC_CHAR);
					} else {
					    res = rawData;
					}
				}
				break;
			}
			case VC_BINARY: {
				readRawData(SOQOLConstants.SOQOLCType.VC_BINARY);
				if (null != rawData){
					if(SOQOLConstants.SOQOLJdbcType.VJ_BLOB == getParamOrColumnSOQOLJDBCType()){
						res = getLobAsBytes(SOQOLConstants.SOQOLCType.VC_BINARY);
					} else {
					    res = rawData;
					}
				}
				break;
			}
			default: {
				SOQOLExceptionUtils.checkAndThrowException(SOQOL_TYPE_CONVERSION,
						SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_TYPE_CONVERSION),
						null,
						null,
						String.format("<%s> -> <%s>", outSoqolCType.name(), "byte[]"));
				break;
			}
		}
		
		return res;
	}

	@Override
	public Timestamp getAsTimestamp(Calendar calendar) throws SQLException {
		Timestamp res = null;
		
		// Any date or time type is read as VC_TIMESTAMP, and the original out type tells
		// rawTimestamp how to interpret the bytes; CHAR and CHAR16 values are parsed from text in
		// the column's charset.
		switch (outSoqolCType) {
			case VC_DATE:
			case VC_TIME:
			case VC_TIMESTAMP:
				{
				readRawData(SOQOLConstants.SOQOLCType.VC_TIMESTAMP);
				if (null != rawData)
					res = SOQOLUtils.rawTimestamp(rawData, calendar, outSoqolCType);
				break;
			}
			case VC_CHAR:
			case VC_CHAR16: {
				readRawData(SOQOLConstants.SOQOLCType.VC_CHAR);
				if (null != rawData){
					res = SOQOLUtils.rawTimestampFromString(rawData, calendar, outSoqolCType, getCharset());
				}
				break;
			}
			default: {
				SOQOLExceptionUtils.checkAndThrowException(SOQOL_TYPE_CONVERSION,
						SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_TYPE_CONVERSION),
						null,
						null,
						String.format("<%s> -> <%s>", outSoqolCType.name(), Timestamp.class.getSimpleName()));
				break;
			}
		}

		return res;
	}

	@Override
	public Date getAsDate(Calendar calendar) throws SQLException {
		Date res = null;
		
		// Same scheme as getAsTimestamp, except native values are requested as VC_DATE.
		switch (outSoqolCType) {
			case VC_DATE:
			case VC_TIME:
			case VC_TIMESTAMP:
				{
				readRawData(SOQOLConstants.SOQOLCType.VC_DATE);
				if (null != rawData)
					res = SOQOLUtils.rawDate(rawData, calendar, outSoqolCType);
				break;
			}
			case VC_CHAR:
			case VC_CHAR16: {
				readRawData(SOQOLConstants.SOQOLCType.VC_CHAR);
				if (null != rawData){
					res = SOQOLUtils.rawDateFromString(rawData, calendar, outSoqolCType, getCharset());
				}
				break;
			}
			default: {
				SOQOLExceptionUtils.checkAndThrowException(SOQOL_TYPE_CONVERSION,
						SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_TYPE_CONVERSION),
						null,
						null,
						String.format("<%s> -> <%s>", outSoqolCType.name(), Date.class.getSimpleName()));
				break;
			}
		}

		return res;
	}

	@Override
	public Time getAsTime(Calendar calendar) throws SQLException {
		Time res = null;
		
		// Same scheme as getAsTimestamp, except native values are requested as VC_TIME.
		switch (outSoqolCType) {
			case VC_DATE:
			case VC_TIME:
			case VC_TIMESTAMP:
				{
				readRawData(SOQOLConstants.SOQOLCType.VC_TIME);
				if (null != rawData)
					res = SOQOLUtils.rawTime(rawData, calendar, outSoqolCType);
				break;
			}
			case VC_CHAR:
			case VC_CHAR16: {
				readRawData(SOQOLConstants.SOQOLCType.VC_CHAR);
				if (null != rawData){
					res = SOQOLUtils.rawTimeFromString(rawData, calendar, outSoqolCType, getCharset());
				}
				break;
			}
			default: {
				SOQOLExceptionUtils.checkAndThrowException(SOQOL_TYPE_CONVERSION,
						SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_TYPE_CONVERSION),
						null,
						null,
						String.format("<%s> -> <%s>", outSoqolCType.name(), Time.class.getSimpleName()));
				break;
			}
		}

		return res;
	}

	@Override
	public InputStream getAsBinaryStream() throws SQLException {
		InputStream res = null;
		SOQOLConstants.SOQOLJdbcType internalType = getParamOrColumnSOQOLJDBCType();
		
		// The returned stream shares rawData and readStatus with this object, so other getAs calls
		// made while it is open change the bytes it yields.
		switch (outSoqolCType) {
			case VC_CHAR:
			case VC_BINARY: {
				// A non-LOB column skips the break and falls through into the default conversion
				// error.
				if(SOQOLConstants.SOQOLJdbcType.VJ_CLOB == internalType || SOQOLConstants.SOQOLJdbcType.VJ_BLOB == internalType){
					// direct transformation
					readRawData(outSoqolCType);
					if(null != rawData) res = new SOQOLInputStreamImpl(outSoqolCType);
					break;
				}
			}
			default: {
				SOQOLExceptionUtils.checkAndThrowException(SOQOL_TYPE_CONVERSION,
						SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_TYPE_CONVERSION),
						null,
						null,
						String.format("<%s> -> <%s>", outSoqolCType.name(), InputStream.class.getSimpleName()));
				break;
			}
		}
		// A null LOB yields a null stream rather than an error.
		return res;
	}

	@Override
	public Reader getAsCharacterStream() throws SQLException {
		Reader res = null;
		SOQOLConstants.SOQOLJdbcType internalType = getParamOrColumnSOQOLJDBCType();
		
		switch (outSoqolCType) {
			case VC_CHAR:
			case VC_BINARY:{
				// As in getAsBinaryStream, a non-LOB column falls through to the error. Bytes are
				// decoded lazily by the InputStreamReader with the column's charset.
				if(SOQOLConstants.SOQOLJdbcType.VJ_CLOB == internalType || SOQOLConstants.SOQOLJdbcType.VJ_BLOB == internalType){
					// direct transformation
					readRawData(outSoqolCType);
					if(null != rawData) res = new InputStreamReader(new SOQOLInputStreamImpl(outSoqolCType), getCharset());
					break;
				}
			}
			default: {
				SOQOLExceptionUtils.checkAndThrowException(SOQOL_TYPE_CONVERSION,
						SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_TYPE_CONVERSION),
						null,
						null,
						String.format("<%s> -> <%s>", outSoqolCType.name(), Reader.class.getSimpleName()));
				break;
			}
		}
		return res;
	}

	@Override
	public RowId getAsRowId() throws SQLException {
		RowId res = null;
		SOQOLConstants.SOQOLJdbcType internalType = getParamOrColumnSOQOLJDBCType();
		
		switch (outSoqolCType) {
			case VC_BINARY:{
				// Only a ROWID column with BINARY out type is accepted; every other combination
				// falls through to the default.
				if(SOQOLConstants.SOQOLJdbcType.VJ_ROWID == internalType){
					// direct transformation
					readRawData(outSoqolCType);
					if(null != rawData) res = SOQOLRowIdFactory.getSOQOLRowId(rawData);
					break;
				}
			}
			default: {
				SOQOLExceptionUtils.checkAndThrowException(SOQOL_TYPE_CONVERSION,
						SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_TYPE_CONVERSION),
						null,
						null,
						String.format("<%s> -> <%s>", outSoqolCType.name(), RowId.class.getSimpleName()));
				break;
			}
		}
		return res;
	}
	
	/**
	 * Expects readRawData to have loaded the first chunk, because the stream starts at index 0 of
	 * the current rawData. IOException, or a chunk-read SQLException wrapped in SOQOLLobException,
	 * is reported as SOQOL_LOB_READ_WRITE; if that call returns, null is returned.
	 */
	private String getLobAsString(SOQOLConstants.SOQOLCType soqolCType) throws SQLException {
		StringBuffer sb = new StringBuffer();
		InputStreamReader isr = new InputStreamReader(new SOQOLInputStreamImpl(soqolCType), getCharset());
		
		char[] buf = new char[jdbcLibHolder.getLobBufferSize()];
		int cnt = 0;
		try {
			// Stops on -1 at end of stream and also on 0, so a zero-sized LOB buffer yields an
			// empty string immediately.
			while (0<(cnt = isr.read(buf))){
				sb.append(buf, 0, cnt);
			}
			isr.close();
			return sb.toString();
		} catch (IOException | SOQOLLobException e) {
			SOQOLExceptionUtils.checkAndThrowException(SOQOL_LOB_READ_WRITE,
					SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_LOB_READ_WRITE),
					null,
					null,
					String.format("getLobAsString <%s> -> <%s>; %s", soqolCType.name(), "String", null!=e&&null!=e.getMessage()?e.getMessage():"<null>"));
		}
		return null;
	}
	
	/**
	 * Same flow as getLobAsString, but the bytes are copied without charset decoding.
	 */
	private byte[] getLobAsBytes(SOQOLConstants.SOQOLCType soqolCType) throws SQLException {
		// copy flow from binary stream to buffer
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InputStream is = new SOQOLInputStreamImpl(soqolCType);
		byte[] buf = new byte[jdbcLibHolder.getLobBufferSize()];
		int cnt = 0;
		try {
			// The inherited InputStream.read(byte[]) calls read() byte by byte. It catches only
			// IOException after the first byte, so a SOQOLLobException from a later chunk fetch
			// still reaches the catch below.
			while (0<(cnt = is.read(buf))){
				baos.write(buf, 0, cnt);
			}
			is.close();
			baos.close();
			return baos.toByteArray();
		} catch (IOException | SOQOLLobException e) {
			SOQOLExceptionUtils.checkAndThrowException(SOQOL_LOB_READ_WRITE,
					SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_LOB_READ_WRITE),
					null,
					null,
					String.format("getLobAsString <%s> -> <%s>; %s", soqolCType.name(), "byte[]", null!=e&&null!=e.getMessage()?e.getMessage():"<null>"));
		}
		return null;
	}

	/**
	 * Unchecked so it can leave read(), whose signature permits only IOException; the original
	 * SQLException travels as the cause.
	 */
	private static class SOQOLLobException extends RuntimeException {
		public SOQOLLobException(String message, Throwable cause) {
			super(message, cause);
		}
	}
	
	/**
	 * Walks the outer rawData with its own position. When the position passes the end, the stream
	 * either signals end of data or calls readRawData to replace rawData with the next chunk and
	 * restarts at 0.
	 */
	private class SOQOLInputStreamImpl extends InputStream {
		final private SOQOLConstants.SOQOLCType soqolCType;
		private int position;
		/**
		 * Not a byte count: it stays 1 until end of data is reached, then drops to 0.
		 */
		private int available = 1;
		public SOQOLInputStreamImpl(SOQOLConstants.SOQOLCType soqolCType) {
			super();
			this.soqolCType = soqolCType;
			position = 0;
		}
		@Override
		public int available() {
			return available;
		}
		@Override
		public int read() throws SOQOLLobException {
			if(position >= rawData.length){
				// Ends the stream only when the last chunk has been fully consumed; any other
				// state fetches more data.
				if(readStatus == SOQOLParamOrColumnDataImpl.READ_STATE_DONE){
					available = 0;
					return -1;
				}
				try {
					//extract new chunk of data
					position = 0;
					readRawData(soqolCType);
				} catch (SQLException e) {
					// Wrapped because read() cannot throw SQLException.
					throw new SOQOLLobException(e.getMessage(), e);
				}
			}
			// The mask maps a signed byte to 0–255, which keeps -1 free to mean end of stream:
			// byte 0xFF, stored as -1, is returned as 255.
			return 0xFF & rawData[position++];
		}
		
		/**
		 * Calls only the base close; rawData and readStatus are left as they are.
		 */
		@Override
		public void close() throws IOException {
			super.close();
		}
	}
}

/*
 * Holds a value shared by bind parameters and result columns. Raw bytes come in through
 * setRawData, and each typed getAs method hands them back as one Java type. In and out SOQOLCType
 * settings sit next to the value for that conversion.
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

public interface SOQOLParamOrColumnData {

    void resetReadStatus(); //Позволяет повторно читать данные и снова их конвертировать.

    /**
     * The out C type can be set either by index or by enum value.
     */
    void setOutSoqolCTypeIdx(int outSoqolCTypeIdx);

    void setOutSoqolCType(SOQOLConstants.SOQOLCType outSoqolCType);

    SOQOLConstants.SOQOLCType getOutSoqolCType();

    void setInSoqolCType(SOQOLConstants.SOQOLCType inSoqolCType);

    SOQOLConstants.SOQOLCType getInSoqolCType();

    void setRawData(byte[] innerData);

    boolean isNull();

    String getAsString() throws SQLException;

    boolean getAsBoolean() throws SQLException;

    byte getAsByte() throws SQLException;

    short getAsShort() throws SQLException;

    int getAsInt() throws SQLException;

    long getAsLong() throws SQLException;

    float getAsFloat() throws SQLException;

    double getAsDouble() throws SQLException;

    BigDecimal getAsBigDecimal() throws SQLException;

    /**
     * This overload takes a scale.
     */
    BigDecimal getAsBigDecimal(int scale) throws SQLException;

    byte[] getAsBytes() throws SQLException;
    
    /**
     * The time-related getters take a Calendar for the conversion.
     */
    Timestamp getAsTimestamp(Calendar cal) throws SQLException;
    
    Date getAsDate(Calendar cal) throws SQLException;
    
    Time getAsTime(Calendar cal) throws SQLException;
    
    /**
     * Stream getters return InputStream or Reader rather than a fully read value.
     */
    InputStream getAsBinaryStream() throws SQLException;
    
    Reader getAsCharacterStream() throws SQLException;
    
    RowId getAsRowId() throws SQLException;
}

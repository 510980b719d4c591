/*
 * Metadata shared by parameters and columns: nullability, sign, precision, scale, SQL type, type
 * and class names, and charset.
 */
package ru.melrotec.soqol.jdbc.api;

import java.nio.charset.Charset;
import java.sql.SQLException;

import ru.melrotec.soqol.jdbc.utils.SOQOLConstants;

public interface SOQOLParamOrColumnMetaData {

    /**
     * Returns an int code, as JDBC metadata does, not a boolean.
     */
    int isNullable();

    boolean isSigned();
    
    int getPrecision();

    int getScale();

    int getSqlType();

    /**
     * The same SQL type as getSqlType, in enum form.
     */
    SOQOLConstants.SOQOLJdbcType getSOQOLJDBCType();

    String getTypeName() throws SQLException;

    String getClassName() throws SQLException;

    Charset getCharset();
}

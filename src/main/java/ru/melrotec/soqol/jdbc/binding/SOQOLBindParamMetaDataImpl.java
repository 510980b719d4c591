/*
 * Holds the metadata of one bound statement parameter: a native type code, length, scale, mode and
 * charset, all fixed at construction. Every type-related getter resolves the native code through
 * the SOQOLConstants singleton on each call, so the mapping table is the single source for JDBC
 * type code, type name and Java class name. The raw mode bits are turned into a JDBC
 * ParameterMetaData mode constant once, in the constructor, and getMode returns that constant.
 */
package ru.melrotec.soqol.jdbc.binding;

import java.nio.charset.Charset;
import java.sql.ParameterMetaData;
import java.sql.SQLException;

import ru.melrotec.soqol.jdbc.api.SOQOLBindParamMetaData;
import ru.melrotec.soqol.jdbc.api.SOQOLJDBCLib;
import ru.melrotec.soqol.jdbc.utils.SOQOLConstants;
import ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils;
import ru.melrotec.soqol.jdbc.utils.wrapper.SOQOLWrapperUtils;

import static ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils.SOQOL_PARAM_CLASS_NAME;

public class SOQOLBindParamMetaDataImpl implements SOQOLBindParamMetaData {
    private final int soqolSqlType;
    private final int len;
    private final int scale;
    /**
     * Holds a ParameterMetaData mode constant, not the raw bits passed to the constructor.
     */
    private final int mode;
    private final Charset charset;
    private final SOQOLJDBCLib jdbcLibHolder;

    /**
     * Mode bits map as follows: 3 gives parameterModeInOut, 1 gives parameterModeIn, 2 gives
     * parameterModeOut, and 0 (or any value with neither low bit, such as 4) gives
     * parameterModeUnknown; higher bits are ignored.
     */
    public SOQOLBindParamMetaDataImpl(final SOQOLJDBCLib jdbcLibHolder,
                                      final int type, final int len, final int scale, final int mode, final Charset charset) {
        this.jdbcLibHolder = jdbcLibHolder;
        this.soqolSqlType = type;
        this.len = len;
        this.scale = scale;
        this.charset = charset;
        // bit 1 = input, bit 2 = output
        this.mode = ((mode & 1) != 0
                ? ((mode & 2) != 0
                ? ParameterMetaData.parameterModeInOut : ParameterMetaData.parameterModeIn)
                : ((mode & 2) != 0 ? ParameterMetaData.parameterModeOut : ParameterMetaData.parameterModeUnknown));
    }

    /**
     * A fixed answer that does not depend on the type or on the native data.
     */
    @Override
    public int isNullable() {
        return ParameterMetaData.parameterNullableUnknown;
    }

    @Override
    public boolean isSigned() {
        return false;
    }

    /**
     * Reports the length given at construction as the precision.
     */
    @Override
    public int getPrecision() {
        return len;
    }

    @Override
    public int getScale() {
        return scale;
    }

    /**
     * Looks the native code up in the constant table on every call and returns the java.sql.Types
     * code of the matching entry.
     */
    @Override
    public int getSqlType() {
        return SOQOLConstants.getInstance().getVJTypeByVSqlType(soqolSqlType).getSqlType();
    }

    @Override
    public SOQOLConstants.SOQOLJdbcType getSOQOLJDBCType() {
        return SOQOLConstants.getInstance().getVJTypeByVSqlType(soqolSqlType);
    }

    @Override
    public String getTypeName() {
        return SOQOLConstants.getInstance().getVJTypeByVSqlType(soqolSqlType).getSOQOLSQLType().getTypeName();
    }

    /**
     * When the mapping has no Java class for this type, the exception utility receives the
     * parameter-class error with the type as detail; if that call returns instead of throwing,
     * null is returned.
     */
    @Override
    public String getClassName() throws SQLException {
        String className = SOQOLWrapperUtils.getClassNameByVJType(SOQOLConstants.getInstance().getVJTypeByVSqlType(soqolSqlType));
        if (className == null)
            SOQOLExceptionUtils.checkAndThrowException(SOQOL_PARAM_CLASS_NAME,
                    SOQOLExceptionUtils.ErrorMessage.ERR_PARAM_CLASS_NAME,
                    null, null,
                    "paramType:" + SOQOLConstants.getInstance().getVJTypeByVSqlType(soqolSqlType).toString());

        return className;
    }

    @Override
    public Charset getCharset() {
        return this.charset;
    }

    @Override
    public int getMode() {
        return this.mode;
    }
}

/*
 * Describes one result column: its index, native type code, length, scale, name and charset, all
 * taken from the constructor. As with the parameter metadata, each type-related answer is resolved
 * through the SOQOLConstants singleton on every call, mapping the native code to a JDBC type entry
 * and from that entry to a JDBC type code, a type name or a Java class name.
 */
package ru.melrotec.soqol.jdbc.binding;

import java.nio.charset.Charset;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import ru.melrotec.soqol.jdbc.api.SOQOLColumnMetaData;
import ru.melrotec.soqol.jdbc.api.SOQOLJDBCLib;
import ru.melrotec.soqol.jdbc.utils.SOQOLConstants;
import ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils;
import ru.melrotec.soqol.jdbc.utils.wrapper.SOQOLWrapperUtils;

import static ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils.SOQOL_COLUMN_CLASS_NAME;

public class SOQOLColumnMetaDataImpl implements SOQOLColumnMetaData {
    /**
     * These fields are not final, but in this class they are assigned only in the constructor.
     */
    private int idx;
    private int soqolSqlType;
    private int len;
    private int scale;
    private String name;
    private final Charset charset;
    private final SOQOLJDBCLib jdbcLibHolder;

    public SOQOLColumnMetaDataImpl(final SOQOLJDBCLib jdbcLibHolder,
                                   final int idx, final int type, final int len, final int scale, final String name, final Charset charset) {
        this.idx = idx;
        this.soqolSqlType = type;
        this.len = len;
        this.scale = scale;
        this.name = name;
        this.charset = charset;
        this.jdbcLibHolder = jdbcLibHolder;
    }

    @Override
    public int getIdx() {
        return this.idx;
    }

    /**
     * A fixed value; nullability is not derived from the column's type.
     */
    @Override
    public int isNullable() {
        return ResultSetMetaData.columnNullableUnknown;
    }

    @Override
    public boolean isSigned() {
        return false;
    }

    /**
     * The length given at construction is reported as the precision.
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
     * Resolves the native code through the constant table on every call and returns the
     * java.sql.Types code of the entry found.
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
    public String getTypeName() throws SQLException {
        return SOQOLConstants.getInstance().getVJTypeByVSqlType(soqolSqlType).getSOQOLSQLType().getTypeName();
    }

    /**
     * When no Java class is mapped for the type, the error goes to the exception utility with the
     * message looked up from the driver error table for the column-class code and the type as
     * detail; if that call returns, null is returned.
     */
    @Override
    public String getClassName() throws SQLException {
        String className = SOQOLWrapperUtils.getClassNameByVJType(SOQOLConstants.getInstance().getVJTypeByVSqlType(soqolSqlType));
        if (className == null)
            SOQOLExceptionUtils.checkAndThrowException(SOQOL_COLUMN_CLASS_NAME,
                    SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_COLUMN_CLASS_NAME),
                    null, null,
                    "columnType:" + SOQOLConstants.getInstance().getVJTypeByVSqlType(soqolSqlType).toString());

        return className;
    }

    @Override
    public Charset getCharset() {
        return this.charset;
    }

    /**
     * Returns the name exactly as supplied to the constructor, without any lookup.
     */
    @Override
    public String getName() {
        return this.name;
    }
}

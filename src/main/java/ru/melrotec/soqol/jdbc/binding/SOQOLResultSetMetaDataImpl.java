/*
 * Keeps per-column metadata for one result set, filled by putColumnMetaData calls and read back by
 * index or by label. Each put builds one column metadata object that carries the shared library
 * holder and charset, and stores that same instance in both maps. The JDBC getters that need facts
 * about a column go through getColumnMetaDataWithException, which reports the driver's
 * column-index error for an index that was never put. Several other getters return fixed answers
 * whatever the column: read-only, not writable, not case sensitive, and empty schema, table and
 * catalog names.
 */
package ru.melrotec.soqol.jdbc.binding;

import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import ru.melrotec.soqol.jdbc.api.SOQOLColumnMetaData;
import ru.melrotec.soqol.jdbc.api.SOQOLJDBCLib;
import ru.melrotec.soqol.jdbc.api.SOQOLResultSetMetaData;
import ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils;
import ru.melrotec.soqol.jdbc.utils.wrapper.SOQOLWrapperUtils;

import static ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils.SOQOL_COLUMN_INDEX;

public class SOQOLResultSetMetaDataImpl implements SOQOLResultSetMetaData {

    /**
     * Keyed by whatever index the caller passes; putting the same index again replaces the earlier
     * entry, so getColumnCount counts distinct indexes (puts at 1, 2, 2 give a count of 2).
     */
    private final Map<Integer, SOQOLColumnMetaData>	metaDataMapByIdx = new HashMap<>(1);
    // keys are upper-cased, so lookup by label is case-insensitive
    private final Map<String, SOQOLColumnMetaData>	metaDataMapByName = new HashMap<>(1);
    /**
     * Passed unchanged into every column metadata object created here, together with the charset.
     */
    private final SOQOLJDBCLib						jdbcLibHolder;
    private final Charset                       	charset;


    public SOQOLResultSetMetaDataImpl(final SOQOLJDBCLib jdbcLibHolder, final Charset charset) {
        this.charset = charset;
        this.jdbcLibHolder = jdbcLibHolder;
    }

    @Override
    public void putColumnMetaData(final int idx, final int type, final int len, final int scale, final String name) {
        final SOQOLColumnMetaData metaData = new SOQOLColumnMetaDataImpl(jdbcLibHolder, idx, type, len, scale, name, charset);
        metaDataMapByIdx.put(idx, metaData);
        // A null name is stored under the null key, which HashMap allows; two columns whose names
        // differ only in case, such as "id" and "ID", share the key "ID", so a label lookup finds
        // whichever was put last.
        metaDataMapByName.put((null != name) ? name.toUpperCase() : name, metaData);
    }

    @Override
    public SOQOLColumnMetaData getColumnMetaData(final int idx) {
        // Returns null for an index that was never put; the JDBC getters below use
        // getColumnMetaDataWithException instead.
        return metaDataMapByIdx.get(idx);
    }

    @Override
    public SOQOLColumnMetaData getColumnMetaData(final String columnLabel) {
        // An unknown label gives null rather than an exception; a null label matches only a column
        // that was put with a null name.
        return metaDataMapByName.get((null != columnLabel) ? columnLabel.toUpperCase() : columnLabel);
    }

    @Override
    public int getColumnCount() throws SQLException {
        return metaDataMapByIdx.size();
    }

    @Override
    public boolean isAutoIncrement(final int column) throws SQLException {
        return false;
    }

    @Override
    public boolean isCaseSensitive(final int column) throws SQLException {
        return false;
    }

    @Override
    public boolean isSearchable(final int column) throws SQLException {
        return true;
    }

    @Override
    public boolean isCurrency(final int column) throws SQLException {
        return false;
    }

    @Override
    public int isNullable(final int column) throws SQLException {
        return getColumnMetaDataWithException(column).isNullable();
    }

    @Override
    public boolean isSigned(final int column) throws SQLException {
        return getColumnMetaDataWithException(column).isSigned();
    }

    @Override
    public int getColumnDisplaySize(final int column) throws SQLException {
        // Display size is reported as the column's precision, the same value getPrecision returns.
        return getColumnMetaDataWithException(column).getPrecision();
    }

    @Override
    public String getColumnLabel(final int column) throws SQLException {
        // Label and name give the same value because only one name is stored per column.
        return getColumnMetaDataWithException(column).getName();
    }

    @Override
    public String getColumnName(final int column) throws SQLException {
        return getColumnMetaDataWithException(column).getName();
    }

    @Override
    public String getSchemaName(final int column) throws SQLException {
        return "";
    }

    @Override
    public int getPrecision(final int column) throws SQLException {
        return getColumnMetaDataWithException(column).getPrecision();
    }

    @Override
    public int getScale(final int column) throws SQLException {
        return getColumnMetaDataWithException(column).getScale();
    }

    @Override
    public String getTableName(final int column) throws SQLException {
        return "";
    }

    @Override
    public String getCatalogName(final int column) throws SQLException {
        return "";
    }

    @Override
    public int getColumnType(final int column) throws SQLException {
        return getColumnMetaDataWithException(column).getSqlType();
    }

    @Override
    public String getColumnTypeName(final int column) throws SQLException {
        return getColumnMetaDataWithException(column).getTypeName();
    }

    @Override
    public boolean isReadOnly(final int column) throws SQLException {
        return true;
    }

    @Override
    public boolean isWritable(final int column) throws SQLException {
        return false;
    }

    @Override
    public boolean isDefinitelyWritable(final int column) throws SQLException {
        return false;
    }

    @Override
    public String getColumnClassName(final int column) throws SQLException {
        return getColumnMetaDataWithException(column).getClassName();
    }
    
    @Override
    public <T> T unwrap(final Class<T> iface) throws SQLException {
        return SOQOLWrapperUtils.unwrap(iface, this);
    }

    @Override
    public boolean isWrapperFor(final Class<?> iface) {
        // Tests against the runtime class, so it is true for this class and for every interface or
        // superclass it has.
        return iface.isAssignableFrom(getClass());
    }

    /**
     * When no metadata was put for idx, asks SOQOLExceptionUtils to raise the driver's
     * column-index error, with the index in the detail text.
     */
    private SOQOLColumnMetaData getColumnMetaDataWithException(final int idx) throws SQLException {
        if (!metaDataMapByIdx.containsKey(idx)) {
            SOQOLExceptionUtils.checkAndThrowException(
                    SOQOL_COLUMN_INDEX, SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_COLUMN_INDEX),
                    null, null, "columnIdx:" + idx);
        }
        return metaDataMapByIdx.get(idx);
    }

}

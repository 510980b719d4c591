package ru.melrotec.soqol.jdbc.api;

import java.sql.ResultSetMetaData;

public interface SOQOLResultSetMetaData extends ResultSetMetaData {

    /**
     * Same order as putParamMetaData, with the column name in place of the mode.
     */
    void putColumnMetaData(int idx, int type, int len, int scale, String name);

    SOQOLColumnMetaData getColumnMetaData(int columnIndex);

    SOQOLColumnMetaData getColumnMetaData(String columnName);
}

package ru.melrotec.soqol.jdbc.api;

import java.sql.ResultSetMetaData;

public interface SOQOLResultSetMetaData extends ResultSetMetaData {

    /**
     * Unlike putParamMetaData, this method takes no index argument.
     */
    void putColumnMetaData(int typeJDBCIdx, int isNullable, int isSigned, int precision, String name);

    SOQOLColumnMetaData getColumnMetaData(int columnIndex);

    SOQOLColumnMetaData getColumnMetaData(String columnName);
}

/*
 * A JDBC ResultSet that also has a handle, child tracking, close support and an object id.
 */
package ru.melrotec.soqol.jdbc.api;

import java.sql.ResultSet;

public interface SOQOLResultSet extends ResultSet, SOQOLHandleHolder, SOQOLHasClosable, SOQOLAutoCloseable,
                                        SOQOLHasObjectId {

    SOQOLStatement getSOQOLStatement();

    SOQOLResultSetMetaData getSOQOLMetaData();

    /**
     * Unlike SOQOLColumns.getColumnData, declares no SQLException.
     */
    SOQOLColumnData getColumnData(int columnIndex);
}

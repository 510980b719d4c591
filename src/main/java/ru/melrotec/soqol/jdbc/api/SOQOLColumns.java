/*
 * Finds column data by column index, and finds a column's index by its label.
 */
package ru.melrotec.soqol.jdbc.api;

import java.sql.SQLException;

public interface SOQOLColumns {

    SOQOLColumnData getColumnData(int columnIndex) throws SQLException;

    int getColumnIdxByLabel(String label) throws SQLException;
}

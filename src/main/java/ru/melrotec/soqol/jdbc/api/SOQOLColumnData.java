/*
 * Holds the value of one result column, with its index, a handle and close support.
 */
package ru.melrotec.soqol.jdbc.api;

public interface SOQOLColumnData extends SOQOLParamOrColumnData, SOQOLHandleHolder, SOQOLAutoCloseable {

    int getColumnIdx();
}

/*
 * Adds a name and an index to the metadata shared by parameters and columns.
 */
package ru.melrotec.soqol.jdbc.api;

public interface SOQOLColumnMetaData extends SOQOLParamOrColumnMetaData {

    String getName();

    int getIdx();
}

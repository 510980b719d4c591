package ru.melrotec.soqol.jdbc.api;

import java.sql.SQLException;

/**
 * Bind parameter metadata: the shared parameter and column metadata plus a mode.
 */
public interface SOQOLBindParamMetaData extends SOQOLParamOrColumnMetaData {

    int getMode() throws SQLException;
}

/*
 * Adds a handle and statement caching to the JDBC PreparedStatement.
 */
package ru.melrotec.soqol.jdbc.api;

import java.sql.PreparedStatement;

public interface SOQOLPreparedStatement extends SOQOLHandleHolder, SOQOLCachedStatement, PreparedStatement {

}

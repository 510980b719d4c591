/*
 * Adds a handle and statement caching to the JDBC CallableStatement.
 */
package ru.melrotec.soqol.jdbc.api;

import java.sql.CallableStatement;

public interface SOQOLCallableStatement extends SOQOLHandleHolder, SOQOLCachedStatement, CallableStatement {

}

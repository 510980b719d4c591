/*
 * A JDBC Connection that also has a handle, child tracking, an object id and a session id.
 */
package ru.melrotec.soqol.jdbc.api;

import java.sql.Connection;

public interface SOQOLConnection extends SOQOLHandleHolder, SOQOLHasClosable, SOQOLHasObjectId, Connection {
    long getSessionId();
}

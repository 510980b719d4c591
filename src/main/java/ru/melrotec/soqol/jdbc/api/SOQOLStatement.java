/*
 * A JDBC Statement that also has a handle, child tracking, close support and an object id.
 */
package ru.melrotec.soqol.jdbc.api;

import java.sql.Statement;

public interface SOQOLStatement extends SOQOLHandleHolder, SOQOLHasClosable, Statement, SOQOLAutoCloseable,
                                        SOQOLHasObjectId {

}

/*
 * A RowId that also exposes its internal bytes.
 */
package ru.melrotec.soqol.jdbc.api;

import java.sql.RowId;

public interface SOQOLRowId extends RowId {

    byte[] getInternalBytes();
}

/*
 * Collects errors with a code, a tag and a message, and can tag the last error afterwards.
 */
package ru.melrotec.soqol.jdbc.api;

public interface SOQOLErrorHolder {

    void addError(int code, long tag, String msg);

    String getMessage();

    boolean hasError();

    void setTagToLastError(long tag);
}

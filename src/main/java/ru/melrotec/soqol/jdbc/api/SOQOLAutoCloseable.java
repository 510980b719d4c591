/*
 * Marks driver objects that can be closed and hold a handle, each reporting its kind from a fixed
 * enum.
 */
package ru.melrotec.soqol.jdbc.api;

public interface SOQOLAutoCloseable extends AutoCloseable, SOQOLHandleHolder {

    public enum AutoCloseableType {
        ALL,
        CONNECTION,
        STATEMENT,
        BINDPARAMS,
        BINDPARAM,
        COLUMNDATA,
        RESULTSET
    }

    AutoCloseableType getAutoCloseableType();
}

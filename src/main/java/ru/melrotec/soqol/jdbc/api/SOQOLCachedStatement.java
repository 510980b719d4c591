package ru.melrotec.soqol.jdbc.api;

import java.sql.SQLException;

/*
    Cached statement. An attached statement is in use and is not closed
    by closeIfNotAttached.*/
public interface SOQOLCachedStatement extends SOQOLHasObjectId {

    boolean getCached();

    /**
     * Setting cached does not attach the statement. Only attachment protects it from
     * closeIfNotAttached.
     */
    void setCached(boolean cached);

    void closeIfNotAttached() throws SQLException;

    long attach();

    boolean isAttached();
}

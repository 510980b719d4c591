/*
 * Gives access to client info values by name, as strings, as a Properties set, or as typed
 * objects.
 */
package ru.melrotec.soqol.jdbc.api;

import java.sql.SQLClientInfoException;
import java.util.Properties;

public interface SOQOLClientInfo {
    
    /**
     * These two key names are defined here for the client time zone and charset entries.
     */
    public final static String CLIENT_TIMEZONE = "client_timezone";
    public final static String CLIENT_CHARSET = "client_charset";

    void setClientInfo(String name, String value) throws SQLClientInfoException;

    void setClientInfo(Properties properties) throws SQLClientInfoException;

    String getClientInfo(String name);

    Properties getClientInfo();

    <T> T getClientInfoObject(String name);
}

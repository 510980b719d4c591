/*
 * Stores a connection's client-info properties as typed holders keyed by name. A static registry
 * maps the two known names, charset and timezone, to factories, and any other name is handled as
 * free text. The constructor fills each registered name with its default, and setters check the
 * name and value length before the matching factory builds a holder. Getters return either the raw
 * strings or the converted objects, and createSql renders the registry as a constant result set.
 */
package ru.melrotec.soqol.jdbc.utils.clientinfo;

import java.sql.ClientInfoStatus;
import java.sql.SQLClientInfoException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;

import ru.melrotec.soqol.jdbc.api.SOQOLClientInfo;
import ru.melrotec.soqol.jdbc.utils.SOQOLDriverParams;
import ru.melrotec.soqol.jdbc.utils.logging.SOQOLLogging;

public class SOQOLClientInfoImpl implements SOQOLClientInfo {
    /**
     * Filled only in the static block and shared by all instances.
     */
    private static final Map<String, SOQOLAbstractClientInfoFactory> factoryMap;

    static {
        factoryMap = new HashMap<>(2);
        factoryMap.put(
                CLIENT_CHARSET,
                new SOQOLCharsetClientInfoFactory(
                        CLIENT_CHARSET,
                        256,
                        SOQOLDriverParams.DEFAULT_CHARSET.name(),
                        "Default charset to store String objects"
                )
        );
        factoryMap.put(
                CLIENT_TIMEZONE,
                new SOQOLTimezoneClientInfoFactory(
                        CLIENT_TIMEZONE,
                        256,
                        TimeZone.getDefault().getID(),
                        "Default timezone that used to construct DateTime objects"
                )
        );
    }
    public static String createSql(){
        String sql = "";
        for(SOQOLAbstractClientInfoFactory factory: factoryMap.values()){
            // Each property becomes a one-row constant select, with single quotes doubled so that
            // the literals stay valid SQL.
            String tmp = "select cast('"+factory.getClientInfoName().replaceAll("'","''") +"' as varchar(255)) as NAME, " +
                    "cast("+factory.getMaxLength()+" as int) as MAX_LEN, " +
                    "cast('"+factory.getDefaultValue().replaceAll("'","''") +"' as varchar(2000)) as DEFAULT_VALUE, " +
                    "cast('"+factory.getDescription().replaceAll("'","''") +"' as varchar(2000)) as DESCRIPTION";
            // Example: two factories give "select … UNION select … order by NAME". The order by
            // fixes the row order, which HashMap iteration leaves unspecified, and an empty
            // registry returns an empty string.
            sql+=(sql.isEmpty()?"":" UNION ")+tmp;
        }
        return sql.isEmpty()?sql:sql+" order by NAME";
    }


    private final Map<String, SOQOLAbstractClientInfoFactory.SOQOLAbstractClientInfo> clientInfoMap = new HashMap<>(factoryMap.size());

    public SOQOLClientInfoImpl() {
        for(SOQOLAbstractClientInfoFactory factory: factoryMap.values()){
            try{
                // A default that fails validation is logged and skipped, so construction still
                // completes.
                setClientInfo(factory.getClientInfoName(),factory.getDefaultValue());
            }catch(SQLClientInfoException e){
                SOQOLLogging.severe(e.getMessage());
            }
        }
    }


    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        if(name == null || name.isEmpty()){
            throw new SQLClientInfoException("ClientInfo name is null or empty", null);
        }
        if(value == null || value.isEmpty()){
            // A null or empty value removes the property instead of storing it, and getClientInfo
            // then returns an empty string for that name.
            clientInfoMap.remove(name);
            return;
        }
        // An unregistered name gets a fresh string factory with a limit of 2048; that factory is
        // built on every call, even when a registered one is found.
        SOQOLAbstractClientInfoFactory factory = factoryMap.getOrDefault(name,
                new SOQOLStringClientInfoFactory(name,2048,"",name)
        );
        // Example: a 300-character charset value exceeds the 256 limit and is rejected with
        // REASON_VALUE_TRUNCATED, and the previous value is kept.
        if(value.length()>factory.getMaxLength()){
            Map<String, ClientInfoStatus> failedInfo = new HashMap<>(1);
            failedInfo.put(name,ClientInfoStatus.REASON_VALUE_TRUNCATED);
            throw new SQLClientInfoException("setClientInfo", failedInfo);
        }
        clientInfoMap.put(name,factory.createClientInfo(value));
    }

    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        // Replaces the whole set: existing entries, defaults included, are dropped first, so if a
        // later property fails the map holds only the properties applied before it.
        clientInfoMap.clear();
        if (properties != null) {
            Enumeration<String> pNames = (Enumeration<String>) properties.propertyNames();

            while (pNames.hasMoreElements()) {
                String name = pNames.nextElement();
                String value = properties.getProperty(name);
                setClientInfo(name,value);
            }
        }

    }

    public String getClientInfo(String name) {
        SOQOLAbstractClientInfoFactory.SOQOLAbstractClientInfo clientInfo = clientInfoMap.get(name);
        // An absent name returns an empty string, not null.
        return clientInfo != null?clientInfo.getStringValue():"";
    }

    public Properties getClientInfo() {
        Properties clientInfo = new Properties();
        for(Map.Entry<String, SOQOLAbstractClientInfoFactory.SOQOLAbstractClientInfo> ci: clientInfoMap.entrySet()){
            clientInfo.setProperty(ci.getKey(),ci.getValue().getStringValue());
        }
        return clientInfo;
    }

    /**
     * Returns the converted value through an unchecked cast, or null when the name is absent: a
     * Charset or TimeZone for the registered names, a String otherwise.
     */
    public <T> T getClientInfoObject(String name) {
        SOQOLAbstractClientInfoFactory.SOQOLAbstractClientInfo clientInfo = clientInfoMap.get(name);
        T res = null;
        if (clientInfo != null) {
            try {
                res = (T) clientInfo.getValue();
            } catch (Throwable e) {
                SOQOLLogging.log(Level.SEVERE, "ClientInfo object error", e);
            }
        }
        return res;
    }
}

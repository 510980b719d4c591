/*
 * Cache entry for SOQOLCachedStatement values: it flags the statement as cached when put, and on
 * removal clears the flag and then calls closeIfNotAttached.
 */
package ru.melrotec.soqol.jdbc.utils.cache;

import java.sql.SQLException;

import ru.melrotec.soqol.jdbc.api.SOQOLCachedStatement;

public class CacheStmtValue<T extends  SOQOLCachedStatement>  extends CacheBasicValue<T> {
    public CacheStmtValue(T value) {
        super(value);
    }

    public void onRemove() throws SQLException {
        if(getValue()!=null){
            getValue().setCached(false);
            getValue().closeIfNotAttached();
        }
    }
    public void onPut(){
        if(getValue()!=null){
            getValue().setCached(true);
        }
    }
}

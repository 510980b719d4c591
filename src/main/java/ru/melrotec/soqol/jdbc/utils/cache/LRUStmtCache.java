/*
 * Statement cache whose entries are CacheStmtValue, so put, remove and clear mark statements as
 * cached or uncached.
 */
package ru.melrotec.soqol.jdbc.utils.cache;

import java.sql.SQLException;
import java.util.Objects;

import ru.melrotec.soqol.jdbc.api.SOQOLCachedStatement;

public class LRUStmtCache<K, T extends SOQOLCachedStatement> extends LRUCache<K, T> {

    public LRUStmtCache(int maxCacheSize) {
        super(maxCacheSize);
    }

    public synchronized void clear() throws SQLException {
        try {
            // Runs each entry's onRemove before the map is emptied. A checked SQLException is
            // wrapped in a RuntimeException inside the lambda and rethrown as an SQLException with
            // the same message, which skips super.clear.
            cache.values().stream().filter(Objects::nonNull).forEach(e -> {
                try {
                    e.onRemove();
                } catch (SQLException ex) {
                    throw new RuntimeException(ex);
                }
            });
        } catch (RuntimeException ex) {
            throw new SQLException(ex.getMessage());
        }
        super.clear();
    }

    protected CacheBasicValue<T> createCacheValue(T value) {
        return new CacheStmtValue<>(value);
    }
}

/*
 * Wraps a cached value with a thread-safe hit counter and declares onPut and onRemove hooks that
 * LRUCache calls as the entry enters or leaves the map.
 */
package ru.melrotec.soqol.jdbc.utils.cache;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicLong;

public abstract class CacheBasicValue<T> {
    private final T value;
    /**
     * LRUCache.getItem bumps this on each read, and eviction picks the entry with the lowest
     * count.
     */
    private final AtomicLong count = new AtomicLong(0);

    public CacheBasicValue(T value) {
        this.value = value;
    }

    public long incrementCount() {
        return count.incrementAndGet();
    }

    public long getCount() {
        return count.get();
    }

    public T getValue() {
        return value;
    }

    public abstract void onRemove() throws SQLException;

    public abstract void onPut() throws SQLException;
}

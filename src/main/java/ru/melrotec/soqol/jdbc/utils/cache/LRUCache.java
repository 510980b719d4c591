/*
 * Bounded, thread-safe map that evicts by access count. When a new key would exceed the size, put
 * first removes the entry with the smallest count; get and getItem raise an entry's count, and
 * remove runs the entry's onRemove hook. Values are wrapped through createCacheValue, which
 * subclasses override to choose the entry type and so which hooks fire.
 */
package ru.melrotec.soqol.jdbc.utils.cache;

import java.sql.SQLException;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LRUCache<K, T> {
    private final int maxCacheSize;
    protected final ConcurrentHashMap<K, CacheBasicValue<T>> cache;

    public LRUCache(int maxCacheSize) {
        // A negative size is clamped to 0, and with size 0 put stores nothing and returns null.
        this.maxCacheSize = Math.max(0, maxCacheSize);
        cache = new ConcurrentHashMap<>(this.maxCacheSize);
    }

    public void clear() throws SQLException {
        cache.clear();
    }

    public synchronized T put(K key, T value) throws SQLException {
        if (maxCacheSize == 0)
            return null;
        if (!cache.containsKey(key)) {
            synchronized (LRUCache.this) {
                // Eviction runs only for a new key, since replacing an existing key keeps the
                // size. Example: with max 2 holding A (count 5) and B (count 1), putting C removes
                // B.
                if (!cache.isEmpty() && cache.size() + 1 > maxCacheSize) {
                    Map.Entry<K, CacheBasicValue<T>> min = cache.entrySet().stream().min(Comparator.comparingLong(e -> e.getValue().getCount())).get();
                    K deadKey = min.getKey();
                    remove(deadKey);
                }
            }
        }
        CacheBasicValue<T> newValue = createCacheValue(value);
        CacheBasicValue<T> oldValue = cache.put(key, newValue);
        if (oldValue != null) {
            // A replaced entry still gets its onRemove hook, and it runs before the new entry's
            // onPut.
            oldValue.onRemove();
        }
        newValue.onPut();
        return value;
    }

    public T get(K key) {
        CacheBasicValue<T> value = getItem(key);
        return value != null ? value.getValue() : null;
    }

    public CacheBasicValue<T> getItem(K key) {
        CacheBasicValue<T> value = cache.get(key);
        if (value == null) return null;
        value.incrementCount();
        return value;
    }

    public T remove(K key) throws SQLException {
        CacheBasicValue<T> value = cache.remove(key);
        if (value != null) {
            value.onRemove();
            return value.getValue();
        } else {
            return null;
        }
    }

    protected CacheBasicValue<T> createCacheValue(T value) {
        return new CacheValue<>(value);
    }
}

/*
 * Entry for plain values, whose put and remove hooks do nothing.
 */
package ru.melrotec.soqol.jdbc.utils.cache;

public class CacheValue<T> extends CacheBasicValue<T> {
    public CacheValue(T value) {
        super(value);
    }

    public void onRemove() {

    }

    public void onPut() {

    }
}

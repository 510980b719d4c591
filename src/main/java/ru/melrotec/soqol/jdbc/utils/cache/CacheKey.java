/*
 * Cache key for SQL text: keys are equal when their SQL strings are equal, and the string's hash
 * is computed once in the constructor and then reused.
 */
package ru.melrotec.soqol.jdbc.utils.cache;

public class CacheKey {
    private final String sql;
    private final int hashCode;

    public CacheKey(String sql) {
        this.sql = sql;
        hashCode = sql != null ? sql.hashCode() : 0;
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public boolean equals(Object object) {
        try {
            CacheKey key = (CacheKey) object;
            // The stored hashes are compared first, so most mismatches skip the string compare; a
            // null or non-CacheKey argument ends in a catch block and yields false.
            return hashCode == key.hashCode && sql.equals(key.sql);
        }catch (ClassCastException e){
            return false;
        }catch (NullPointerException e){
            return false;
        }
    }
}

/*
 * Stores values under char-array keys in a character trie and finds which stored key is a prefix
 * of a given name. put walks one node per key char, creating nodes as needed, and records the
 * value where the key ends. get walks the same path as far as the name allows and takes the
 * longest key it meets. It accepts that key only if the name ends there or the next char is in
 * terminalChars.
 */
package ru.melrotec.soqol.jdbc.utils.processor;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class QuickHashMap<T> {

    private static interface QuickIndex<T> {

        void put(char[] name, int p, int l, T o);

        IndexItem<T> get(char[] name, int p, int l);

    }

    /**
     * index holds the length of the key that ends at this node; -1 marks a node where no key ends.
     */
    private static class IndexItem<T> {
        private int index;
        private T item;

        private IndexItem(int index, T item) {
            this.set(index, item);
        }

        public void set(int index, T item) {
            this.index = index;
            this.item = item;
        }

    }

    private class QuickIndexImpl implements QuickIndex<T> {

        private final Map<Character, QuickIndex<T>> indexMap = new HashMap<>(1);
        private final IndexItem<T> indexItem = new IndexItem<>(-1, null);

        @Override
        public void put(char[] name, int p, int l, T o) {
            if (p >= l) {
                indexItem.set(p, o);
            } else {
                char c = name[p];
                QuickIndex<T> qi = indexMap.get(c);
                if (qi == null) {
                    qi = new QuickIndexImpl();
                    indexMap.put(c, qi);
                }
                qi.put(name, p + 1, l, o);
            }

        }

        @Override
        public IndexItem<T> get(char[] name, int p, int l) {
            IndexItem<T> item;
            if (p >= l) {
                item = indexItem;
            } else {
                char c = name[p];
                QuickIndex<T> i = indexMap.get(c);
                // A missing child stops the walk. When no key ends below, this node's item is
                // returned, which falls back to a shorter key on the way up.
                item = i == null ? indexItem : i.get(name, p + 1, l);
                if (item.index < 0)
                    item = indexItem;
            }
            return item;
        }

    }

    private final QuickIndex<T> index;
    private int maxLen;
    private final Set<Character> terminalChars;

    public QuickHashMap(Set<Character> terminalChars) {
        this.index = new QuickIndexImpl();
        this.terminalChars = terminalChars;
        this.maxLen = 0;
    }


    public T get(char[] name) {
        T res = null;
        int len = Math.min(name.length, this.maxLen);
        IndexItem<T> item = this.index.get(name, 0, len);
        // Index 0 is the empty key and -1 means no key, so both give null.
        if (item != null && (item.index > 0 && item.index <= len)) {
            res = (item.index == len || this.terminalChars.contains(name[item.index])) ? item.item : null;
        }
        return res;
    }

    public void put(char[] key, T value) {
        int len = key.length;
        // The +1 lets a lookup see one char past the longest key. With key "AB", get("ABC") uses
        // len 3 and finds "AB" at index 2. It returns the value only if 'C' is a terminal char;
        // with maxLen 2 the match would equal len and skip that check.
        this.maxLen = Math.max(this.maxLen, len + 1);
        this.index.put(key, 0, len, value);
    }

}

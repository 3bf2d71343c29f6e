// Stand-in for the maker's Pair: only the members this project calls.
package org.gardavan.base.lang;

import java.io.Serializable;

/**
 * Two values, a key and a value.
 */
public class Pair<K, V> {
    protected K key;
    protected V value;

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }

    private static final long serialVersionUID = 1L;
}

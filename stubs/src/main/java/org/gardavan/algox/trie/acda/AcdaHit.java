// Stand-in for the maker's AcdaHit: only the members this project calls.
package org.gardavan.algox.trie.acda;

/** A key found in a text: [begin, end) and the key's value. */
public class AcdaHit<V> {
    public final int begin;
    public final int end;
    public final V value;

    public AcdaHit(int begin, int end, V value) {
        this.begin = begin;
        this.end = end;
        this.value = value;
    }
}

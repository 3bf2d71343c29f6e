// Stand-in for the maker's AcdaTrie: only the members this project calls.
package org.gardavan.algox.trie.acda;

import java.util.ArrayList;
import java.util.List;

import com.hankcs.algorithm.AhoCorasickDoubleArrayTrie;

/** An Aho-Corasick automaton on a double-array trie (hankcs' implementation) over a key set. */
public class AcdaTrie<V> {
    protected final AhoCorasickDoubleArrayTrie<V> trie;

    AcdaTrie(AhoCorasickDoubleArrayTrie<V> trie) {
        this.trie = trie;
    }

    /** Every occurrence of every key in the text, overlapping ones included, by end position. */
    public List<AcdaHit<V>> parseText(String text) {
        List<AcdaHit<V>> hits = new ArrayList<AcdaHit<V>>();
        for (AhoCorasickDoubleArrayTrie.Hit<V> hit : trie.parseText(text)) {
            hits.add(new AcdaHit<V>(hit.begin, hit.end, hit.value));
        }
        return hits;
    }
}

// Stand-in for the maker's AcdaTrieBuilder: only the members this project calls.
package org.gardavan.algox.trie.acda;

import java.util.Map;
import java.util.TreeMap;

import com.hankcs.algorithm.AhoCorasickDoubleArrayTrie;

/** Builds an AcdaTrie from keys and their values. */
public class AcdaTrieBuilder<V> {
    public AcdaTrie<V> build(Map<String, V> keyValues) {
        AhoCorasickDoubleArrayTrie<V> trie = new AhoCorasickDoubleArrayTrie<V>();
        trie.build(new TreeMap<String, V>(keyValues));
        return new AcdaTrie<V>(trie);
    }
}

// Stand-in for the maker's HammingDistance: only the members this project calls.
package org.gardavan.algox.dist;

/**
 * Hamming distance: the number of positions where two texts of the same length differ (commons-text).
 */
public class HammingDistance extends StringDistance {
    public double distance(char[] a, char[] b) {
        return new org.apache.commons.text.similarity.HammingDistance().apply(new String(a), new String(b));
    }
}

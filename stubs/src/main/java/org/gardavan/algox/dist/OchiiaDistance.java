// Stand-in for the maker's OchiiaDistance: only the members this project calls.
package org.gardavan.algox.dist;

/**
 * Ochiai distance: 1 - |A and B| / sqrt(|A| |B|).
 */
public class OchiiaDistance extends VectorDistance {
    protected double distance(int a, int b, int common) {
        return 1 - common / Math.sqrt((double) a * b);
    }
}

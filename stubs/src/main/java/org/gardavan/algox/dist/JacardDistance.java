// Stand-in for the maker's JacardDistance: only the members this project calls.
package org.gardavan.algox.dist;

/**
 * Jaccard distance: 1 - |A and B| / |A or B|.
 */
public class JacardDistance extends VectorDistance {
    protected double distance(int a, int b, int common) {
        return 1 - (double) common / (a + b - common);
    }
}

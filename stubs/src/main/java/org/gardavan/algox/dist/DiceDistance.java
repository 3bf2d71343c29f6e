// Stand-in for the maker's DiceDistance: only the members this project calls.
package org.gardavan.algox.dist;

/**
 * Dice distance: 1 - 2 |A and B| / (|A| + |B|).
 */
public class DiceDistance extends VectorDistance {
    protected double distance(int a, int b, int common) {
        return 1 - 2.0 * common / (a + b);
    }
}

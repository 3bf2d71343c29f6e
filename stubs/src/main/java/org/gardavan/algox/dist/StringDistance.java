// Stand-in for the maker's StringDistance: only the members this project calls.
package org.gardavan.algox.dist;

/**
 * An edit distance between two texts.
 */
public abstract class StringDistance {
    public abstract double distance(char[] a, char[] b);
}

// Stand-in for the maker's BrayCurtisDistance: only the members this project calls.
package org.gardavan.algox.dist;

/**
 * Bray-Curtis dissimilarity: the sum of |a[i] - b[i]| over the sum of |a[i] + b[i]|.
 */
public class BrayCurtisDistance extends NumberVectorDistance {
    public double distance(double[] a, double[] b) {
        if (a.length != b.length) {
            throw new IllegalArgumentException(String.format("The vectors have different lengths %d and %d!", a.length, b.length));
        }
        double diff = 0;
        double sum = 0;
        for (int i = 0; i < a.length; i++) {
            diff += Math.abs(a[i] - b[i]);
            sum += Math.abs(a[i] + b[i]);
        }
        return diff / sum;
    }
}

// Stand-in for the maker's MinkowskiDistance: only the members this project calls.
package org.gardavan.algox.dist;

/**
 * Minkowski distance of order p: the p-th root of the sum of |a[i] - b[i]|^p.
 */
public class MinkowskiDistance extends NumberVectorDistance {
    protected final double p;

    public MinkowskiDistance(double p) {
        this.p = p;
    }

    public double distance(double[] a, double[] b) {
        if (a.length != b.length) {
            throw new IllegalArgumentException(String.format("The vectors have different lengths %d and %d!", a.length, b.length));
        }
        double sum = 0;
        for (int i = 0; i < a.length; i++) {
            sum += Math.pow(Math.abs(a[i] - b[i]), p);
        }
        return Math.pow(sum, 1 / p);
    }
}

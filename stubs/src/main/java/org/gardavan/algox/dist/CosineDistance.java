// Stand-in for the maker's CosineDistance: only the members this project calls.
package org.gardavan.algox.dist;

/**
 * Cosine distance: 1 minus the cosine of the angle between the vectors.
 */
public class CosineDistance extends NumberVectorDistance {
    public double distance(double[] a, double[] b) {
        if (a.length != b.length) {
            throw new IllegalArgumentException(String.format("The vectors have different lengths %d and %d!", a.length, b.length));
        }
        double dot = 0;
        double na = 0;
        double nb = 0;
        for (int i = 0; i < a.length; i++) {
            dot += a[i] * b[i];
            na += a[i] * a[i];
            nb += b[i] * b[i];
        }
        return 1 - dot / (Math.sqrt(na) * Math.sqrt(nb));
    }
}

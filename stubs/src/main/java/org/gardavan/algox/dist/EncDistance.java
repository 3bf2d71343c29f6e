// Stand-in for the maker's EncDistance: only the members this project calls.
package org.gardavan.algox.dist;

/**
 * Euclidean distance (commons-math's EuclideanDistance).
 */
public class EncDistance extends NumberVectorDistance {
    protected final org.apache.commons.math3.ml.distance.EuclideanDistance measure = new org.apache.commons.math3.ml.distance.EuclideanDistance();

    public double distance(double[] a, double[] b) {
        return measure.compute(a, b);
    }
}

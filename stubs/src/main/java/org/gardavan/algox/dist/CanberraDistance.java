// Stand-in for the maker's CanberraDistance: only the members this project calls.
package org.gardavan.algox.dist;

/**
 * Canberra distance (commons-math's CanberraDistance).
 */
public class CanberraDistance extends NumberVectorDistance {
    protected final org.apache.commons.math3.ml.distance.CanberraDistance measure = new org.apache.commons.math3.ml.distance.CanberraDistance();

    public double distance(double[] a, double[] b) {
        return measure.compute(a, b);
    }
}

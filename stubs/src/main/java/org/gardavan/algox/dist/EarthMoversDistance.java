// Stand-in for the maker's EarthMoversDistance: only the members this project calls.
package org.gardavan.algox.dist;

/**
 * Earth mover's distance between the two vectors as distributions over the positions (commons-math's EarthMoversDistance).
 */
public class EarthMoversDistance extends NumberVectorDistance {
    protected final org.apache.commons.math3.ml.distance.EarthMoversDistance measure = new org.apache.commons.math3.ml.distance.EarthMoversDistance();

    public double distance(double[] a, double[] b) {
        return measure.compute(a, b);
    }
}

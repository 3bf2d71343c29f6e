// Stand-in for the maker's ChebyshevDistance: only the members this project calls.
package org.gardavan.algox.dist;

/**
 * Chebyshev distance: the largest difference of an element (commons-math's ChebyshevDistance).
 */
public class ChebyshevDistance extends NumberVectorDistance {
    protected final org.apache.commons.math3.ml.distance.ChebyshevDistance measure = new org.apache.commons.math3.ml.distance.ChebyshevDistance();

    public double distance(double[] a, double[] b) {
        return measure.compute(a, b);
    }
}

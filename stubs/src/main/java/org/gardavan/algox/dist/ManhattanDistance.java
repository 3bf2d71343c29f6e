// Stand-in for the maker's ManhattanDistance: only the members this project calls.
package org.gardavan.algox.dist;

/**
 * Manhattan distance: the sum of the absolute differences (commons-math's ManhattanDistance).
 */
public class ManhattanDistance extends NumberVectorDistance {
    protected final org.apache.commons.math3.ml.distance.ManhattanDistance measure = new org.apache.commons.math3.ml.distance.ManhattanDistance();

    public double distance(double[] a, double[] b) {
        return measure.compute(a, b);
    }
}

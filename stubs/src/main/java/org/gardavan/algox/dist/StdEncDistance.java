// Stand-in for the maker's StdEncDistance: only the members this project calls.
package org.gardavan.algox.dist;

/**
 * Standardized Euclidean distance: the Euclidean distance of the two vectors after each is turned
 * into z-scores of its own elements (its mean subtracted, divided by its standard deviation).
 */
public class StdEncDistance extends NumberVectorDistance {
    public double distance(double[] a, double[] b) {
        return new EncDistance().distance(standardize(a), standardize(b));
    }

    protected static double[] standardize(double[] v) {
        org.apache.commons.math3.stat.descriptive.DescriptiveStatistics stats =
                new org.apache.commons.math3.stat.descriptive.DescriptiveStatistics(v);
        double mean = stats.getMean();
        double sd = stats.getStandardDeviation();
        double[] z = new double[v.length];
        for (int i = 0; i < v.length; i++) {
            z[i] = sd == 0 ? 0 : (v[i] - mean) / sd;
        }
        return z;
    }
}

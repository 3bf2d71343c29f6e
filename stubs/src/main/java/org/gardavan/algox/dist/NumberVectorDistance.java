// Stand-in for the maker's NumberVectorDistance: only the members this project calls.
package org.gardavan.algox.dist;

/**
 * A distance between two number vectors of the same length; every element type is measured as
 * double.
 */
public abstract class NumberVectorDistance {
    public abstract double distance(double[] a, double[] b);

    public double distance(float[] a, float[] b) {
        double[] x = new double[a.length];
        double[] y = new double[b.length];
        for (int i = 0; i < x.length; i++) {
            x[i] = a[i];
        }
        for (int i = 0; i < y.length; i++) {
            y[i] = b[i];
        }
        return distance(x, y);
    }

    public double distance(int[] a, int[] b) {
        return distance(java.util.Arrays.stream(a).asDoubleStream().toArray(),
                java.util.Arrays.stream(b).asDoubleStream().toArray());
    }

    public double distance(long[] a, long[] b) {
        return distance(java.util.Arrays.stream(a).asDoubleStream().toArray(),
                java.util.Arrays.stream(b).asDoubleStream().toArray());
    }
}

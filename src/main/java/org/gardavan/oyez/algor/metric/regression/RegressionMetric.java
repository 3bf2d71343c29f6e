/*
 * Contract for metrics that score paired double-valued truth and prediction arrays.
 */
package org.gardavan.oyez.algor.metric.regression;

public interface RegressionMetric {
    public double score(double[] truth, double[] prediction);
}

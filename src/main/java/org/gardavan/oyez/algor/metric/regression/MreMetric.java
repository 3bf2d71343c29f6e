/*
 * Averages each error relative to its own truth value. For example, truth {2, 4} with prediction
 * {1, 5} gives (0.5 + 0.25) / 2 = 0.375.
 */
package org.gardavan.oyez.algor.metric.regression;

/**
 * Mean relative error: the mean of |truth[i] - prediction[i]| / |truth[i]|.
 */
public class MreMetric implements RegressionMetric {

    public static final String METRIC_NAME = "mre";

    @Override
    public double score(double[] truth, double[] prediction) {
        double sum = 0;
        for (int i = 0; i < truth.length; i++) {
            // A zero truth[i] makes this term Infinity, or NaN when prediction[i] is zero too, and
            // that carries into the mean.
            sum += Math.abs(truth[i] - prediction[i]) / Math.abs(truth[i]);
        }
        return sum / truth.length;
    }
}

package org.gardavan.oyez.algor.metric.regression;

/**
 * Relative error: the sum of |truth[i] - prediction[i]| over the sum of |truth[i]|.
 */
public class ReMetric implements RegressionMetric {

    public static final String METRIC_NAME = "re";

    @Override
    public double score(double[] truth, double[] prediction) {
        double error = 0;
        double total = 0;
        for (int i = 0; i < truth.length; i++) {
            error += Math.abs(truth[i] - prediction[i]);
            total += Math.abs(truth[i]);
        }
        return error / total;
    }
}

/*
 * Scores a regression by summing absolute differences pair by pair. For example, truth {1, 2} and
 * prediction {1.5, 2} give 0.5, and empty input gives 0.
 */
package org.gardavan.oyez.algor.metric.regression;

/**
 * Absolute error: the sum of |truth[i] - prediction[i]|.
 */
public class AeMetric implements RegressionMetric {

    public static final String METRIC_NAME = "ae";

    @Override
    public double score(double[] truth, double[] prediction) {
        double sum = 0;
        for (int i = 0; i < truth.length; i++) {
            sum += Math.abs(truth[i] - prediction[i]);
        }
        return sum;
    }
}

/*
 * Compares the squared error of the predictions with that of always predicting the mean of truth,
 * then takes the root, so 1 means no better than that mean.
 */
package org.gardavan.oyez.algor.metric.regression;

import smile.math.MathEx;

/**
 * Root relative squared error: sqrt(sum of (truth[i] - prediction[i])^2 over sum of (truth[i] - mean(truth))^2).
 */
public class RrseMetric implements RegressionMetric {

    public static final String METRIC_NAME = "rrse";

    @Override
    public double score(double[] truth, double[] prediction) {
        double mean = MathEx.mean(truth);
        double error = 0;
        double spread = 0;
        for (int i = 0; i < truth.length; i++) {
            error += (truth[i] - prediction[i]) * (truth[i] - prediction[i]);
            spread += (truth[i] - mean) * (truth[i] - mean);
        }
        // For example, truth {1, 3} and prediction {1.5, 2.5} give error 0.5 and spread 2, so
        // sqrt(0.25) = 0.5. A constant truth gives spread 0 and an infinite or NaN result.
        return Math.sqrt(error / spread);
    }
}

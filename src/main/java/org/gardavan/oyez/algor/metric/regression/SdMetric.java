/*
 * Measures how much the errors scatter around their own mean, so a constant offset between truth
 * and prediction scores 0.
 */
package org.gardavan.oyez.algor.metric.regression;

import smile.math.MathEx;

/**
 * Standard deviation of the errors truth[i] - prediction[i] (sample, n - 1).
 */
public class SdMetric implements RegressionMetric {

    public static final String METRIC_NAME = "sd";

    @Override
    public double score(double[] truth, double[] prediction) {
        return MathEx.sd(residuals(truth, prediction));
    }

    /**
     * Shared with SeMetric. It yields truth minus prediction, so a prediction above the truth
     * gives a negative residual, and it reads prediction only up to truth's length.
     */
    public static double[] residuals(double[] truth, double[] prediction) {
        double[] residuals = new double[truth.length];
        for (int i = 0; i < truth.length; i++) {
            residuals[i] = truth[i] - prediction[i];
        }
        return residuals;
    }
}

/*
 * Scores a regression by Smile's mean squared error, the mean of (truth[i] - prediction[i])^2, so
 * large errors weigh more than small ones.
 */
package org.gardavan.oyez.algor.metric.regression;

import smile.validation.metric.MSE;

/**
 * Mean squared error (Smile's MSE).
 */
public class MseMetric implements RegressionMetric {

    public static final String METRIC_NAME = "mse";

    @Override
    public double score(double[] truth, double[] prediction) {
        return MSE.of(truth, prediction);
    }
}

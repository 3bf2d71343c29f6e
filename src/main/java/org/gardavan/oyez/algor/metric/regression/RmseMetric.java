/*
 * Scores a regression by Smile's RMSE, the square root of the mean squared error, in the same
 * units as the labels.
 */
package org.gardavan.oyez.algor.metric.regression;

import smile.validation.metric.RMSE;

/**
 * Root mean squared error (Smile's RMSE).
 */
public class RmseMetric implements RegressionMetric {

    public static final String METRIC_NAME = "rmse";

    @Override
    public double score(double[] truth, double[] prediction) {
        return RMSE.of(truth, prediction);
    }
}

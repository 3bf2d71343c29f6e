/*
 * Ignores truth and returns the plain mean of the predictions; for example, {1.5, 2, 2.5} gives 2.
 */
package org.gardavan.oyez.algor.metric.regression;

import smile.math.MathEx;

/**
 * The mean of the predictions.
 */
public class PredMeanMetric implements RegressionMetric {

    public static final String METRIC_NAME = "predMean";

    @Override
    public double score(double[] truth, double[] prediction) {
        return MathEx.mean(prediction);
    }
}

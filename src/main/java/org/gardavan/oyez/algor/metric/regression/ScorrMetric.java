package org.gardavan.oyez.algor.metric.regression;

import smile.math.MathEx;

/**
 * Spearman rank correlation of truth and prediction.
 */
public class ScorrMetric implements RegressionMetric {

    public static final String METRIC_NAME = "scorr";

    @Override
    public double score(double[] truth, double[] prediction) {
        return MathEx.spearman(truth, prediction);
    }
}

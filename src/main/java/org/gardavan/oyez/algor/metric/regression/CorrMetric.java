/*
 * Scores a regression by Smile's Pearson correlation of the two arrays, from -1 to 1, where 1
 * means perfect linear agreement.
 */
package org.gardavan.oyez.algor.metric.regression;

import smile.math.MathEx;

/**
 * Pearson correlation of truth and prediction.
 */
public class CorrMetric implements RegressionMetric {

    public static final String METRIC_NAME = "corr";

    @Override
    public double score(double[] truth, double[] prediction) {
        return MathEx.cor(truth, prediction);
    }
}

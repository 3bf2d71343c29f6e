/*
 * Scores a regression by Smile's R2, one minus residual over total sum of squares, so 1 is a
 * perfect fit.
 */
package org.gardavan.oyez.algor.metric.regression;

import smile.validation.metric.R2;

/**
 * Coefficient of determination (Smile's R2).
 */
public class R2Metric implements RegressionMetric {

    public static final String METRIC_NAME = "r2";

    @Override
    public double score(double[] truth, double[] prediction) {
        return R2.of(truth, prediction);
    }
}

package org.gardavan.oyez.algor.metric.regression;

import smile.math.MathEx;

/**
 * Standard error of the mean error: the standard deviation of the errors over sqrt(n).
 */
public class SeMetric implements RegressionMetric {

    public static final String METRIC_NAME = "se";

    @Override
    public double score(double[] truth, double[] prediction) {
        return MathEx.sd(SdMetric.residuals(truth, prediction)) / Math.sqrt(truth.length);
    }
}

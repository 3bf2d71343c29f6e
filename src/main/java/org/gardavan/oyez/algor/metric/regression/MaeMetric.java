package org.gardavan.oyez.algor.metric.regression;

import smile.validation.metric.MAD;

/**
 * Mean absolute error (Smile's MAD: the mean of |truth[i] - prediction[i]|).
 */
public class MaeMetric implements RegressionMetric {

    public static final String METRIC_NAME = "mae";

    @Override
    public double score(double[] truth, double[] prediction) {
        return MAD.of(truth, prediction);
    }
}

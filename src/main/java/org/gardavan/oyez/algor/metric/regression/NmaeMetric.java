package org.gardavan.oyez.algor.metric.regression;

import smile.math.MathEx;

/**
 * Normalized mean absolute error: the sum of |truth[i] - prediction[i]| over the sum of |truth[i] - mean(truth)|.
 */
public class NmaeMetric implements RegressionMetric {

    public static final String METRIC_NAME = "nmae";

    @Override
    public double score(double[] truth, double[] prediction) {
        double mean = MathEx.mean(truth);
        double error = 0;
        double spread = 0;
        for (int i = 0; i < truth.length; i++) {
            error += Math.abs(truth[i] - prediction[i]);
            spread += Math.abs(truth[i] - mean);
        }
        return error / spread;
    }
}

package org.gardavan.oyez.algor.metric.regression;

/**
 * Log mean relative error: the mean of |ln(1 + prediction[i]) - ln(1 + truth[i])|.
 */
public class LmreMetric implements RegressionMetric {

    public static final String METRIC_NAME = "lmre";

    @Override
    public double score(double[] truth, double[] prediction) {
        double sum = 0;
        for (int i = 0; i < truth.length; i++) {
            sum += Math.abs(Math.log1p(prediction[i]) - Math.log1p(truth[i]));
        }
        return sum / truth.length;
    }
}

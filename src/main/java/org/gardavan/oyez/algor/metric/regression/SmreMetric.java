package org.gardavan.oyez.algor.metric.regression;

/**
 * Symmetric mean relative error: the mean of 2|truth[i] - prediction[i]| / (|truth[i]| + |prediction[i]|).
 */
public class SmreMetric implements RegressionMetric {

    public static final String METRIC_NAME = "smre";

    @Override
    public double score(double[] truth, double[] prediction) {
        double sum = 0;
        for (int i = 0; i < truth.length; i++) {
            sum += 2 * Math.abs(truth[i] - prediction[i])
                    / (Math.abs(truth[i]) + Math.abs(prediction[i]));
        }
        return sum / truth.length;
    }
}

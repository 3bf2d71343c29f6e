/*
 * Scores a regression by Smile's residual sum of squares, the unaveraged total of squared errors,
 * which grows with the number of rows.
 */
package org.gardavan.oyez.algor.metric.regression;

import smile.validation.metric.RSS;

/**
 * Residual sum of squares (Smile's RSS).
 */
public class RssMetric implements RegressionMetric {

    public static final String METRIC_NAME = "rss";

    @Override
    public double score(double[] truth, double[] prediction) {
        return RSS.of(truth, prediction);
    }
}

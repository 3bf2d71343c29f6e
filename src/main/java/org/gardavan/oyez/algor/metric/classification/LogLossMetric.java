/*
 * Scores probabilistic predictions by passing the labels and probabilities to Smile's LogLoss.of,
 * adding no checks of its own.
 */
package org.gardavan.oyez.algor.metric.classification;

import smile.validation.metric.LogLoss;

public class LogLossMetric implements ProbabilisticClassificationMetric {

    public static final String METRIC_NAME = "logLoss";

    @Override
    public double score(int[] truth, double[] probability) {
        return LogLoss.of(truth, probability);
    }
}

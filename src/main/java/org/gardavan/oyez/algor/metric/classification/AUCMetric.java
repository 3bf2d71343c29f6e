/*
 * Scores probabilistic predictions by handing the true labels and probabilities straight to
 * Smile's AUC.of, with no checks of its own.
 */
package org.gardavan.oyez.algor.metric.classification;

import smile.validation.metric.AUC;

public class AUCMetric implements ProbabilisticClassificationMetric {
    public static final String METRIC_NAME = "auc";

    @Override
    public double score(int[] truth, double[] probability) {
        return AUC.of(truth, probability);
    }
}

/*
 * False positive rate: the share of actual negatives that were predicted positive.
 */
package org.gardavan.oyez.algor.metric.classification;

public class FalloutMetric extends AbstactClassificationMetric {
    public static final String METRIC_NAME= "fallout";

    @Override
    public double score(ConfusionMatrix matrix) {
        return of(matrix);
    }

    /**
     * Example: fp 10, tn 30 gives 0.25; the result is NaN when there are no actual negatives.
     */
    public static double of(ConfusionMatrix confusionMatrix) {
        return (double) confusionMatrix.fp / (confusionMatrix.fp + confusionMatrix.tn);
    }
}

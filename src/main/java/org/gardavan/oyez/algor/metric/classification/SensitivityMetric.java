/*
 * True positive rate: the share of actual positives that were predicted positive; YoudenMetric
 * uses it.
 */
package org.gardavan.oyez.algor.metric.classification;

public class SensitivityMetric extends AbstactClassificationMetric {
    public static final String METRIC_NAME = "sensitivity";

    @Override
    public double score(ConfusionMatrix matrix) {
        return of(matrix);
    }

    /**
     * Example: tp 30, fn 10 gives 0.75; the result is NaN when there are no actual positives.
     */
    public static double of(ConfusionMatrix confusionMatrix) {
        return (double) confusionMatrix.tp / (confusionMatrix.tp + confusionMatrix.fn);
    }
}

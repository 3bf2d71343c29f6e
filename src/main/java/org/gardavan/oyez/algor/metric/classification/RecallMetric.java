/*
 * Share of actual positives that were predicted positive, the same ratio as SensitivityMetric.of.
 */
package org.gardavan.oyez.algor.metric.classification;

public class RecallMetric extends AbstactClassificationMetric {
    public static final String METRIC_NAME = "recall";

    @Override
    public double score(ConfusionMatrix matrix) {
        return of(matrix);
    }

    /**
     * Example: tp 8, fn 4 gives 0.667; the result is NaN when the truth holds no positives.
     */
    public static double of(ConfusionMatrix confusionMatrix) {
        return (double) confusionMatrix.tp / (confusionMatrix.tp + confusionMatrix.fn);
    }
}

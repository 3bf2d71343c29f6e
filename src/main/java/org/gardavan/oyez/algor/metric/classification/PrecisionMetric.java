/*
 * Share of positive predictions that were correct; FMetric and LiftMetric build on this ratio.
 */
package org.gardavan.oyez.algor.metric.classification;

public class PrecisionMetric extends AbstactClassificationMetric {
    public static final String METRIC_NAME = "precision";

    @Override
    public double score(ConfusionMatrix matrix) {
        return of(matrix);
    }

    /**
     * Example: tp 8, fp 2 gives 0.8; the result is NaN when tp and fp are both 0.
     */
    public static double of(ConfusionMatrix confusionMatrix) {
        return (double) confusionMatrix.tp / (confusionMatrix.tp + confusionMatrix.fp);
    }
}

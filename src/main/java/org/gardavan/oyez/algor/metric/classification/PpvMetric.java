/*
 * Positive predictive value: the share of positive predictions that were actually positive, the
 * same ratio as PrecisionMetric.of.
 */
package org.gardavan.oyez.algor.metric.classification;

public class PpvMetric extends AbstactClassificationMetric {
    public static final String METRIC_NAME = "ppv";

    @Override
    public double score(ConfusionMatrix matrix) {
        return of(matrix);
    }

    /**
     * The result is NaN when nothing was predicted positive.
     */
    public static double of(ConfusionMatrix confusionMatrix) {
        return (double) confusionMatrix.tp / (confusionMatrix.tp + confusionMatrix.fp);
    }
}

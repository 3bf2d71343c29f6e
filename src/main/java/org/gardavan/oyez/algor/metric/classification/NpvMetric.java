/*
 * Negative predictive value: the share of negative predictions that were actually negative.
 */
package org.gardavan.oyez.algor.metric.classification;

public class NpvMetric extends AbstactClassificationMetric {
    public static final String METRIC_NAME = "npv";

    @Override
    public double score(ConfusionMatrix matrix) {
        return of(matrix);
    }

    /**
     * Example: tn 30, fn 20 gives 0.6; the result is NaN when nothing was predicted negative.
     */
    public static double of(ConfusionMatrix confusionMatrix) {
        return (double) confusionMatrix.tn / (confusionMatrix.tn + confusionMatrix.fn);
    }
}

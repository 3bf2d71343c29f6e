/*
 * Predictive summary that combines PPV and NPV, ranging from -1 to 1.
 */
package org.gardavan.oyez.algor.metric.classification;

public class PsepMetric extends AbstactClassificationMetric {
    public static final String METRIC_NAME = "psep";

    @Override
    public double score(ConfusionMatrix matrix) {
        return of(matrix);
    }

    /**
     * Example: ppv 0.8 and npv 0.6 give 0.4; a NaN from either part makes the result NaN.
     */
    public static double of(ConfusionMatrix confusionMatrix) {
        double ppv = PpvMetric.of(confusionMatrix);
        double npv = NpvMetric.of(confusionMatrix);
        return ppv + npv - 1;
    }
}

/*
 * Youden's J is sensitivity plus specificity minus 1, ranging from -1 to 1, with 0 for a
 * classifier no better than chance.
 */
package org.gardavan.oyez.algor.metric.classification;

public class YoudenMetric extends AbstactClassificationMetric {
    public static final String METRIC_NAME = "youden";

    @Override
    public double score(ConfusionMatrix matrix) {
        return of(matrix);
    }

    /**
     * Example: sensitivity 0.75 and specificity 0.8 give 0.55; a NaN from either part makes the
     * result NaN.
     */
    public static double of(ConfusionMatrix confusionMatrix) {
        double sensitivity = SensitivityMetric.of(confusionMatrix);
        double specificity = SpecificityMetric.of(confusionMatrix);
        return sensitivity + specificity - 1;
    }
}

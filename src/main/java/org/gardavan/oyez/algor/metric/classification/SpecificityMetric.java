/*
 * True negative rate: the share of actual negatives that were predicted negative; YoudenMetric
 * uses it.
 */
package org.gardavan.oyez.algor.metric.classification;

public class SpecificityMetric extends AbstactClassificationMetric {
    public static final String METRIC_NAME = "specificity";

    @Override
    public double score(ConfusionMatrix matrix) {
        return of(matrix);
    }

    /**
     * Example: tn 40, fp 10 gives 0.8; the result is NaN when there are no actual negatives.
     */
    public static double of(ConfusionMatrix confusionMatrix) {
        return (double) confusionMatrix.tn / (confusionMatrix.tn + confusionMatrix.fp);
    }
}

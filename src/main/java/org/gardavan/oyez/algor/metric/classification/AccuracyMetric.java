/*
 * Share of samples whose predicted label matched the truth, read from confusion-matrix counts.
 */
package org.gardavan.oyez.algor.metric.classification;

public class AccuracyMetric extends AbstactClassificationMetric {
    public static final String METRIC_NAME = "accuracy";

    @Override
    public double score(ConfusionMatrix matrix) {
        return of(matrix);
    }

    /**
     * Example: tp 40, tn 30, total 100 gives 0.7; total 0 gives NaN.
     */
    public static double of(ConfusionMatrix confusionMatrix) {
        return (double) (confusionMatrix.tp + confusionMatrix.tn)
            / confusionMatrix.total;
    }
}

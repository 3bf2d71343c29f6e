/*
 * Share of samples predicted wrongly, the complement of AccuracyMetric for counts from a single
 * calc.
 */
package org.gardavan.oyez.algor.metric.classification;

public class ClassificationErrorMetric extends AbstactClassificationMetric {
    public static final String METRIC_NAME = "classificationError";

    @Override
    public double score(ConfusionMatrix matrix) {
        return of(matrix);
    }

    /**
     * Example: fp 10, fn 20, total 100 gives 0.3; total 0 gives NaN.
     */
    public static double of(ConfusionMatrix confusionMatrix) {
        return (double) (confusionMatrix.fp + confusionMatrix.fn)
            / confusionMatrix.total;
    }
}

/*
 * Cohen's kappa: agreement between truth and prediction beyond what their marginal rates would
 * give by chance.
 */
package org.gardavan.oyez.algor.metric.classification;

public class KappaMetric extends AbstactClassificationMetric {
    public static final String METRIC_NAME = "kappa";

    @Override
    public double score(ConfusionMatrix matrix) {
        return of(matrix);
    }

    public static double of(ConfusionMatrix confusionMatrix) {
        double po = AccuracyMetric.of(confusionMatrix);
        // Casting to double before multiplying keeps the count products from overflowing int.
        // Example: tp 40, fp 10, fn 20, tn 30 give pe (50*60 + 50*40) / 10000 = 0.5 and po 0.7, so
        // kappa is 0.4.
        double pe = ((double) (confusionMatrix.tp + confusionMatrix.fp) * (confusionMatrix.tp + confusionMatrix.fn) + (double) (confusionMatrix.fn + confusionMatrix.tn) * (
            confusionMatrix.fp + confusionMatrix.tn)) / ((double) confusionMatrix.total * confusionMatrix.total);
        return (po - pe) / (1d - pe);
    }
}

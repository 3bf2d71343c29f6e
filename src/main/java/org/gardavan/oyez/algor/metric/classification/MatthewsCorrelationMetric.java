/*
 * Matthews correlation between truth and prediction, ranging from -1 to 1 and computed from all
 * four confusion counts.
 */
package org.gardavan.oyez.algor.metric.classification;

public class MatthewsCorrelationMetric extends AbstactClassificationMetric {
    public static final String METRIC_NAME = "matthewsCorrelation";

    @Override
    public double score(ConfusionMatrix matrix) {
        return of(matrix);
    }

    public static double of(ConfusionMatrix confusionMatrix) {
        // The products are taken in double so that large counts do not overflow int.
        double numerator =
            (double) confusionMatrix.tp * confusionMatrix.tn - (double) confusionMatrix.fp * confusionMatrix.fn;
        // Example: tp 40, fp 10, fn 20, tn 30 give 1000 / sqrt(50*60*40*50) = 0.408. If one margin
        // is empty, both the numerator and the denominator are 0, giving NaN.
        double denominator =
            Math.sqrt(confusionMatrix.tp + confusionMatrix.fp) * Math.sqrt(
                confusionMatrix.tp + confusionMatrix.fn) * Math.sqrt(
                confusionMatrix.tn + confusionMatrix.fp) * Math.sqrt(
                confusionMatrix.tn + confusionMatrix.fn);
        return numerator / denominator;
    }
}

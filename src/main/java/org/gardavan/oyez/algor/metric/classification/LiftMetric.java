/*
 * Ratio of precision to the base rate of actual positives, showing how much better positive
 * predictions do than random picking.
 */
package org.gardavan.oyez.algor.metric.classification;

public class LiftMetric extends AbstactClassificationMetric {

    public static final String METRIC_NAME = "lift";

    @Override
    public double score(ConfusionMatrix matrix) {
        return of(matrix);
    }

    public static double of(ConfusionMatrix confusionMatrix) {
        double precision = PrecisionMetric.of(confusionMatrix);
        // Example: tp 20, fp 20, fn 20, total 200 give precision 0.5 over a base rate of 0.2, so
        // lift is 2.5.
        double postive =
            (double) (confusionMatrix.tp + confusionMatrix.fn) / confusionMatrix.total;
        return precision / postive;
    }
}

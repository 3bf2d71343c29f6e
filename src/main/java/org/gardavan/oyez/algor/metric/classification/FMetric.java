/*
 * Weighted harmonic mean of precision and recall; beta above 1 favours recall, and beta defaults
 * to 1.
 */
package org.gardavan.oyez.algor.metric.classification;

public class FMetric extends AbstactClassificationMetric {
    public static final String METRIC_NAME = "fmeasure";

    public static final String METRIC_F1 = "f1";

    public static final String METRIC_F2 = "f2";

    protected double beta = 1d;

    public FMetric() {
    }

    public FMetric(double beta) {
        this.beta = beta;
    }

    @Override
    public double score(ConfusionMatrix matrix) {
        return of(beta, matrix);
    }

    /**
     * Example: tp 8, fp 2, fn 4 give precision 0.8 and recall 0.667, so with beta 1 the result is
     * 1.067 / 1.467 = 0.727.
     */
    public static double of(double beta,
                            ConfusionMatrix confusionMatrix) {
        double beta2 = beta * beta;
        double p = PrecisionMetric.of(confusionMatrix);
        double r = RecallMetric.of(confusionMatrix);
        return (1 + beta2) * (p * r) / (beta2 * p + r);
    }
}

/*
 * Exposes Smile's Spearman rank correlation as a regression metric over doubles and as a label
 * metric over ints; the static of methods return the same value as the instance score methods.
 */
package org.gardavan.oyez.algor.metric.complex;

import org.gardavan.oyez.algor.metric.classification.ClassificationMetric;
import org.gardavan.oyez.algor.metric.classification.ConfusionMatrix;
import org.gardavan.oyez.algor.metric.regression.RegressionMetric;

import smile.math.MathEx;

public class SpearmanMetric implements RegressionMetric, ClassificationMetric {
    public static final String METRIC_NAME = "spearman";

    @Override
    public double score(double[] truth, double[] prediction) {
        return MathEx.spearman(truth, prediction);
    }

    public static double of(double[] truth, double[] prediction) {
        return MathEx.spearman(truth, prediction);
    }

    @Override
    public double score(int[] truth, int[] prediction) {
        return MathEx.spearman(truth, prediction);
    }

    public static double of(int[] truth, int[] prediction) {
        return MathEx.spearman(truth, prediction);
    }

    @Override
    public double score(ConfusionMatrix matrix) {
        // Always throws an UnsupportedOperationException with an empty message, because a
        // confusion matrix keeps only counts and no ranks can be formed from it.
        throw new UnsupportedOperationException("");
    }
}

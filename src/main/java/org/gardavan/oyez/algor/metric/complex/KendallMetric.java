/*
 * Exposes Smile's Kendall rank correlation as a regression metric over doubles and as a label
 * metric over ints; the static of methods give the same result without an instance, and
 * confusion-matrix scoring is refused.
 */
package org.gardavan.oyez.algor.metric.complex;

import org.gardavan.oyez.algor.metric.classification.ClassificationMetric;
import org.gardavan.oyez.algor.metric.classification.ConfusionMatrix;
import org.gardavan.oyez.algor.metric.regression.RegressionMetric;

import smile.math.MathEx;

public class KendallMetric implements RegressionMetric, ClassificationMetric {
    public static final String METRIC_NAME = "kendall";

    @Override
    public double score(double[] truth, double[] prediction) {
        return MathEx.kendall(truth, prediction);
    }

    public static double of(double[] truth, double[] prediction) {
        return MathEx.kendall(truth, prediction);
    }

    @Override
    public double score(int[] truth, int[] prediction) {
        return MathEx.kendall(truth, prediction);
    }

    public static double of(int[] truth, int[] prediction) {
        return MathEx.kendall(truth, prediction);
    }

    @Override
    public double score(ConfusionMatrix matrix) {
        // Always throws, with an empty message, since a confusion matrix keeps no per-sample order
        // to rank.
        throw new UnsupportedOperationException("");
    }
}

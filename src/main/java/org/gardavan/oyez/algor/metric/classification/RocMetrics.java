/*
 * Builds ROC curve points by sweeping a probability threshold. At each threshold, score binarizes
 * the probabilities with predict, then calc tallies a ConfusionMatrix and turns it into a pair of
 * false positive rate and true positive rate.
 */
package org.gardavan.oyez.algor.metric.classification;

public abstract class RocMetrics {
    /**
     * Returns one [FPR, TPR] row per threshold. Higher thresholds predict fewer positives, so
     * neither rate rises from one row to the next.
     */
    public static double[][] score(int[] truth, double[] probability,
                                   int thresholdPoints) {
        if (thresholdPoints <= 0) {
            //如果没有指定则设置成100个点
            thresholdPoints = 100;
        }

        double[][] metrics = new double[thresholdPoints][2];
        double threshold = 0d;
        // Thresholds run from 1/thresholdPoints up to exactly 1.0 and never include 0. With 4
        // points they are 0.25, 0.5, 0.75, 1.0.
        for (int i = 0; i < thresholdPoints; i++) {
            threshold = (double) (i + 1) / thresholdPoints;
            int[] prediction = predict(probability, threshold);
            double[] point = calc(truth, prediction);
            metrics[i] = point;
        }
        return metrics;
    }

    /**
     * A probability equal to the threshold counts as positive, so at threshold 1.0 only
     * probabilities of at least 1 are predicted positive.
     */
    protected static int[] predict(double[] probability, double threshold) {
        int[] prediction = new int[probability.length];
        for (int i = 0; i < probability.length; i++) {
            if (probability[i] >= threshold) {
                prediction[i] = 1;
            } else {
                prediction[i] = 0;
            }
        }
        return prediction;
    }

    /**
     * Example: truth {1,0,1,0} and prediction {1,1,0,0} give tp 1, fp 1, fn 1, tn 1 and the point
     * {0.5, 0.5}. A truth with no negatives makes the first rate NaN.
     */
    protected static double[] calc(int[] truth, int[] prediction) {
        double[] point = new double[2];
        ConfusionMatrix confusionMatrix = new ConfusionMatrix();
        confusionMatrix.calc(truth, prediction);
        point[0] =
            (double) confusionMatrix.fp / (confusionMatrix.tn + confusionMatrix.fp);
        point[1] =
            (double) confusionMatrix.tp / (confusionMatrix.tp + confusionMatrix.fn);
        return point;
    }

}

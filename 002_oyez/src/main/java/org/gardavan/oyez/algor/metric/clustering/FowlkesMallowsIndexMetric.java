package org.gardavan.oyez.algor.metric.clustering;

import org.apache.commons.lang3.Validate;
import org.gardavan.oyez.algor.metric.NominalLabelMetric;
import org.gardavan.oyez.algor.metric.classification.ConfusionMatrix;

public class FowlkesMallowsIndexMetric implements NominalLabelMetric {

    public static final String METRIC_NAME = "fmi";

    /**
     * 
     * Calculate nominal metrics
     * 
     * @param truth lables of test data
     * @param cluster predictions of test data
     * @return metric score
     */
    public double score(int[] truth, int[] cluster) {
        Validate.notNull(truth, "truth is empty!");
        Validate.notNull(cluster, "cluster is empty!");
        if (truth.length != cluster.length) {
            throw new IllegalArgumentException(
                    "The length of two array is different!");
        }

        // A new matrix per call keeps counts from leaking between calls.
        ConfusionMatrix confusionMatrix = new ConfusionMatrix();
        confusionMatrix.calc(truth, cluster);
        // TP divided by the geometric mean of TP+FP and TP+FN. For example, TP=6, FP=2, FN=3 gives
        // 6/sqrt(8*9) ≈ 0.707. If both sums are zero, the result is NaN.
        return confusionMatrix.getTp()
                / Math.sqrt((confusionMatrix.getTp() + confusionMatrix.getFp())
                        * (confusionMatrix.getTp() + confusionMatrix.getFn()));
    }
}

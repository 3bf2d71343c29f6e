package org.gardavan.oyez.algor.metric.clustering;

import org.apache.commons.lang3.Validate;
import org.gardavan.oyez.algor.metric.NominalLabelMetric;

public class FowlkesMallowsIndexMetric implements NominalLabelMetric {

    public static final String METRIC_NAME = "fmi";

    /**
     * 
     * Calculate nominal metrics
     * 
     * @param truth labels of test data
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

        // Count sample pairs: TP = together in both, FP = together in cluster only, FN = together
        // in truth only.
        long tp = 0, fp = 0, fn = 0;
        for (int i = 0; i < truth.length; i++) {
            for (int j = i + 1; j < truth.length; j++) {
                boolean sameTruth = truth[i] == truth[j];
                boolean sameCluster = cluster[i] == cluster[j];
                if (sameTruth && sameCluster) {
                    tp++;
                } else if (sameCluster) {
                    fp++;
                } else if (sameTruth) {
                    fn++;
                }
            }
        }
        // TP divided by the geometric mean of TP+FP and TP+FN. For example, TP=6, FP=2, FN=3 gives
        // 6/sqrt(8*9) ≈ 0.707. If both sums are zero, the result is NaN.
        return tp / Math.sqrt((double) (tp + fp) * (tp + fn));
    }
}

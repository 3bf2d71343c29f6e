package org.gardavan.oyez.algor.metric.clustering;

import org.apache.commons.lang3.Validate;
import org.gardavan.oyez.algor.metric.NominalLabelMetric;

import smile.validation.metric.AdjustedRandIndex;

public class AdjustedRandIndexMetric implements NominalLabelMetric {

    public static final String METRIC_NAME = "ari";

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
        // Labels are paired by index. A length mismatch is rejected here, before Smile sees the
        // arrays.
        if (truth.length != cluster.length) {
            throw new IllegalArgumentException(
                    "The length of two array is different!");
        }

        // Chance-adjusted: random labelings score near 0, and the value can go below 0.
        return AdjustedRandIndex.of(truth, cluster);
    }
}

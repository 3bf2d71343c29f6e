package org.gardavan.oyez.algor.metric.clustering;

import org.apache.commons.lang3.Validate;
import org.gardavan.oyez.algor.metric.NominalLabelMetric;

import smile.validation.metric.RandIndex;

public class RandIndexMetric implements NominalLabelMetric {

    public static final String METRIC_NAME = "ri";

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

        // Plain Rand index, not corrected for chance. Unrelated labelings can still score well
        // above 0; ari is the adjusted form.
        return RandIndex.of(truth, cluster);
    }
}

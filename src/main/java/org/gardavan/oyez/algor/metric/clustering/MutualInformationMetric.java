package org.gardavan.oyez.algor.metric.clustering;

import org.apache.commons.lang3.Validate;
import org.gardavan.oyez.algor.metric.NominalLabelMetric;

import smile.validation.metric.MutualInformation;

public class MutualInformationMetric implements NominalLabelMetric {

    public static final String METRIC_NAME = "mi";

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

        // Unnormalized mutual information. Its scale grows with label entropy and is not capped at
        // 1, so it is not comparable across datasets the way nmi or ami are.
        return MutualInformation.of(truth, cluster);
    }
}

package org.gardavan.oyez.algor.metric.clustering;

import org.apache.commons.lang3.Validate;
import org.gardavan.oyez.algor.metric.NominalLabelMetric;

import smile.validation.metric.AdjustedMutualInformation;

public class AdjustedMutualInformationMetric implements NominalLabelMetric {

    public static final String METRIC_NAME = "ami";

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
        // Labels are paired by index, so both arrays must cover the same samples in the same
        // order.
        if (truth.length != cluster.length) {
            throw new IllegalArgumentException(
                    "The length of two array is different!");
        }

        // SQRT normalizes by the geometric mean of the two label entropies. Another Smile variant
        // gives different values, so switching it changes every stored ami score.
        AdjustedMutualInformation ami = AdjustedMutualInformation.SQRT;
        return ami.score(truth, cluster);
    }
}

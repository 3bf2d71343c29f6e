/*
 * Scores how well a clustering agrees with reference labels as normalized mutual information,
 * rejecting null or unequal-length arrays before handing them to Smile.
 */
package org.gardavan.oyez.algor.metric.clustering;

import org.apache.commons.lang3.Validate;
import org.gardavan.oyez.algor.metric.NominalLabelMetric;

import smile.validation.metric.NormalizedMutualInformation;

public class NormalizedMutualInformationMetric implements NominalLabelMetric {

    public static final String METRIC_NAME = "nmi";

    /**
     * 
     * Calculate nominal metrics
     * 
     * @param truth
     *            labels of test data
     * @param cluster
     *            predictions of test data
     * @return metric score
     */
    public double score(int[] truth, int[] cluster) {
        Validate.notNull(truth, "truth is empty!");
        Validate.notNull(cluster, "cluster is empty!");
        // Index i of truth and cluster must describe the same sample, so unequal lengths fail here
        // rather than inside Smile.
        if (truth.length != cluster.length) {
            throw new IllegalArgumentException(
                    "The length of two array is different!");
        }

        // JOINT divides the mutual information by the joint entropy of the two labelings.
        NormalizedMutualInformation nmi = NormalizedMutualInformation.JOINT;
        return nmi.score(truth, cluster);
    }
}

/*
 * Contract for metrics that score per-sample probabilities against true integer labels.
 */
package org.gardavan.oyez.algor.metric.classification;

import java.io.Serializable;

public interface ProbabilisticClassificationMetric extends Serializable {
    double score(int[] truth, double[] probability);
}

/*
 * Contract for scoring predicted integer labels against true labels, one per sample.
 */
package org.gardavan.oyez.algor.metric;

public interface NominalLabelMetric {
    double score(int[] truth, int[] prediction);
}

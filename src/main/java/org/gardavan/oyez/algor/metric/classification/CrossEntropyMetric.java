package org.gardavan.oyez.algor.metric.classification;

import java.io.Serializable;

import smile.validation.metric.CrossEntropy;

/**
 * Delegates to Smile's CrossEntropy; posteriori[i] holds the class probabilities of truth[i].
 */
public class CrossEntropyMetric implements Serializable {

    public static final String METRIC_NAME = "crossEntropy";

    public double score(int[] truth, double[][] posteriori) {
        return CrossEntropy.of(truth, posteriori);
    }
}

/*
 * Label metric that can also score a prebuilt ConfusionMatrix, so the same counts can feed several
 * metrics.
 */
package org.gardavan.oyez.algor.metric.classification;

import org.gardavan.oyez.algor.metric.NominalLabelMetric;

public interface ClassificationMetric extends NominalLabelMetric {
    public double score(ConfusionMatrix matrix);
}

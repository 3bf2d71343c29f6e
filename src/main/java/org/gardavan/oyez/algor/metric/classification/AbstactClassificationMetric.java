/*
 * Base for label metrics: it checks both arrays, tallies them into a fresh ConfusionMatrix and
 * passes that to the subclass's score(ConfusionMatrix), so subclasses supply only the formula.
 */
package org.gardavan.oyez.algor.metric.classification;

import org.apache.commons.lang3.Validate;

public abstract class AbstactClassificationMetric implements ClassificationMetric {

    public AbstactClassificationMetric() {

    }

    @Override
    public double score(int[] truth, int[] prediction) {
        // Validate.notNull throws NullPointerException with these messages, so a null array fails
        // before its length is read.
        Validate.notNull(truth, "truth is empty!");
        Validate.notNull(prediction, "prediction is empty!");
        if (truth.length != prediction.length) {
            throw new IllegalArgumentException(
                "The length of two array is different!");
        }

        ConfusionMatrix confusionMatrix = new ConfusionMatrix();
        confusionMatrix.calc(truth,prediction);
        return score(confusionMatrix);
    }

}

/*
 * Tallies binary outcomes into true and false positive and negative counts, which the metric
 * classes read directly as package-level fields. Integer labels treat only 1 as positive, while
 * object labels are compared against the positive value given at construction. Each calc call adds
 * to the counts but overwrites total, so the callers shown here build a fresh instance for each
 * evaluation.
 */
package org.gardavan.oyez.algor.metric.classification;

import java.io.Serializable;

public class ConfusionMatrix implements Serializable {
    //正例的标签
    protected Object positiveObject;

    //样本数字
    protected int total;

    //实际时正例，预测是正例
    protected int tp;

    //实际是负例，预测是正例
    protected int fp;

    //实际是负例，预测是负例
    protected int tn;

    //实际是正例，预测是负例
    protected int fn;

    public ConfusionMatrix() {
    }

    public ConfusionMatrix(Object postiveValue) {
        this.positiveObject = postiveValue;
    }

    /**
     * Any label other than 1, in either array, counts as negative, and the stored positive value
     * is not consulted. Example: truth {1,0,1} and prediction {1,1,0} give tp 1, fp 1, fn 1, tn 0.
     */
    public void calc(int[] truth, int[] prediction) {
        if (truth.length != prediction.length) {
            throw new IllegalArgumentException("The length ofe array is invalid!");
        }
        this.total = truth.length;
        for (int i = 0; i < truth.length; i++) {
            if (prediction[i] == 1) {
                if (truth[i] == 1) {
                    this.tp++;
                } else {
                    this.fp++;
                }
            } else {
                if (truth[i] == 1) {
                    this.fn++;
                } else {
                    this.tn++;
                }
            }
        }
    }

    /**
     * Labels are matched with equals against positiveObject, and a null element throws
     * NullPointerException. With no positive value set, nothing equals it, so every sample counts
     * as negative.
     */
    public void calc(Object[] truth, Object[] prediction) {
        if (truth.length != prediction.length) {
            throw new IllegalArgumentException("The length ofe array is invalid!");
        }
        this.total = truth.length;
        for (int i = 0; i < truth.length; i++) {
            if (prediction[i].equals(positiveObject)) {
                if (truth[i].equals(positiveObject)) {
                    this.tp++;
                } else {
                    this.fp++;
                }
            } else {
                if (truth[i].equals(positiveObject)) {
                    this.fn++;
                } else {
                    this.tn++;
                }
            }
        }
    }

    /**
     * Falls back to the integer 1, matching the positive label that the int calc uses.
     */
    public Object getPostiveValue() {
        if (positiveObject != null) {
            return positiveObject;
        } else {
            return 1;
        }
    }

    public int getTotal() {
        return total;
    }

    public int getTp() {
        return tp;
    }

    public int getFp() {
        return fp;
    }

    public int getTn() {
        return tn;
    }

    public int getFn() {
        return fn;
    }
}

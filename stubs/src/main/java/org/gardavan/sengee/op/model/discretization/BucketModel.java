// Stand-in for the maker's BucketModel: only the members this project calls.
package org.gardavan.sengee.op.model.discretization;

import org.gardavan.sengee.model.SengeeTransformerModel;

/**
 * Puts each feature's value into a bucket by the feature's splits (ascending, n + 1 of them for n
 * buckets): bucket i holds splits[i] &lt;= value &lt; splits[i + 1], the largest split belongs to
 * the last bucket, and a value outside all of them gives -1.
 */
public class BucketModel extends SengeeTransformerModel {
    private static final long serialVersionUID = 1L;

    protected boolean onlyNumberFeatures;
    protected double[][] bucketSplits;

    public BucketModel(String name) {
        super(name);
    }

    public void setOnlyNumberFeatures(boolean onlyNumberFeatures) {
        this.onlyNumberFeatures = onlyNumberFeatures;
    }

    public void setBucketSplits(double[][] bucketSplits) {
        this.bucketSplits = bucketSplits;
    }

    public double[][] getBucketSplits() {
        return bucketSplits;
    }

    protected Object transform(int feature, Object value) {
        if (value == null) {
            throw new IllegalArgumentException(String.format("The feature %s has missing value!", featureNames[feature]));
        }
        double v = value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString());
        double[] splits = bucketSplits[feature];
        for (int i = 0; i < splits.length; i++) {
            if (v < splits[i]) {
                return i - 1;
            }
        }
        return v == splits[splits.length - 1] ? splits.length - 2 : -1;
    }

    protected String describeParameters() {
        return ", splits:" + java.util.Arrays.deepToString(bucketSplits);
    }
}

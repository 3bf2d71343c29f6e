// Stand-in for the maker's SengeeEstimatorModel: only the members this project calls.
package org.gardavan.sengee.model;

import org.gardavan.base.types.DataTypeName;
import org.gardavan.datax.sd.ColumnSetMetadata;

/**
 * A model that predicts a value from the feature columns of a row: a label (classification) or a
 * number (regression). Before predict, bindFeatures names the data columns of the features.
 */
public abstract class SengeeEstimatorModel extends SengeeModel {
    private static final long serialVersionUID = 1L;

    protected transient int[] featureIndexes;

    protected SengeeEstimatorModel(String name) {
        super(name);
    }

    public String getModelType() {
        return "estimator";
    }

    public abstract ModelCategory getModelCategory();

    /**
     * The class labels of a classification model, in class order; null for regression.
     */
    public abstract String[] getLabels();

    public abstract DataTypeName getPredictType();

    public boolean isBinded() {
        return featureIndexes != null;
    }

    /**
     * Binds feature i to the data column columns[i]; a column the data lacks throws
     * IllegalArgumentException.
     */
    public void bindFeatures(ColumnSetMetadata columnSetMetadata, String[] columns) {
        if (columns.length != featureNames.length) {
            throw new IllegalArgumentException(String.format("Model '%s' has %d features, not %d!", name,
                    featureNames.length, columns.length));
        }
        int[] indexes = new int[columns.length];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = columnSetMetadata.getColumnIndex(columns[i]);
            if (indexes[i] < 0) {
                throw new IllegalArgumentException(String.format("There is no column '%s' for feature '%s' of model '%s'!",
                        columns[i], featureNames[i], name));
            }
        }
        featureIndexes = indexes;
    }

    /**
     * The prediction for a data row. For classification it is a label, and posteriori (one slot a
     * label, may be null) gets the probability of each label.
     */
    public Object predict(Object[] row, double[] posteriori) {
        double[] x = new double[featureIndexes.length];
        for (int i = 0; i < x.length; i++) {
            Object value = row[featureIndexes[i]];
            x[i] = value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(String.valueOf(value));
        }
        return predict(x, posteriori);
    }

    protected abstract Object predict(double[] x, double[] posteriori);
}

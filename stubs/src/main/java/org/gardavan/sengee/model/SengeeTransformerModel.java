// Stand-in for the maker's SengeeTransformerModel: only the members this project calls.
package org.gardavan.sengee.model;

import org.gardavan.datax.sd.ColumnSetMetadata;

/**
 * A model that turns the values of its feature columns into new values, one a feature. Before
 * transform, bindFeatures names the data columns that hold the features, in feature order.
 */
public abstract class SengeeTransformerModel extends SengeeModel {
    private static final long serialVersionUID = 1L;

    protected transient int[] featureIndexes;

    protected SengeeTransformerModel(String name) {
        super(name);
    }

    public String getModelType() {
        return "transformer";
    }

    public boolean isBinded() {
        return featureIndexes != null;
    }

    /**
     * Binds feature i to the data column columns[i] (featureNames[i] when columns is null or
     * shorter); a column the data lacks throws IllegalArgumentException.
     */
    public void bindFeatures(ColumnSetMetadata columnSetMetadata, String[] columns) {
        int[] indexes = new int[featureNames.length];
        for (int i = 0; i < indexes.length; i++) {
            String column = columns != null && i < columns.length ? columns[i] : featureNames[i];
            indexes[i] = columnSetMetadata.getColumnIndex(column);
            if (indexes[i] < 0) {
                throw new IllegalArgumentException(String.format("There is no column '%s' for feature '%s' of model '%s'!",
                        column, featureNames[i], name));
            }
        }
        featureIndexes = indexes;
    }

    /**
     * The new value of each feature, in feature order, from a data row.
     */
    public Object[] transform(Object[] row) {
        Object[] values = new Object[featureIndexes.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = transform(i, row[featureIndexes[i]]);
        }
        return values;
    }

    protected abstract Object transform(int feature, Object value);
}

/*
 * Turns the rows of a PlRowSet into a dense numeric training matrix, one row per record, plus an
 * optional integer code for each record's label. Construction first resolves the feature columns.
 * It then expands each RealVector column into scale double-typed columns, so the matrix width is
 * known, allocates the matrix and copies every row through buildData. Labels are coded by first
 * appearance, and the distinct values are kept so that a code can be mapped back to its value. The
 * column indexes are transient and serve only during construction; the metadata, codes, labels and
 * matrix are what gets serialized.
 */
package org.gardavan.oyez.sd;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.math3.linear.RealVector;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.base.types.ObjectType;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.datax.util.sd.ColumnSetMetadataUtils;

public class TrainSet implements Serializable {
    protected ColumnMetadata labelColumnMetadata;
    protected ColumnMetadata[] featureColumnMetadatas;
    /**
     * Holds one code per row. It is null when built without a label column, which is how buildData
     * knows to skip labels.
     */
    protected int[] labelVector;
    /**
     * Holds the distinct label values in order of first appearance; a code in labelVector is a
     * position in this list.
     */
    protected List<Serializable> labels;
    /**
     * Holds rows by expanded feature columns, in the same column order as featureColumnMetadatas.
     */
    protected double[][] featureVectors;
    protected transient int labelColumnIndex;
    protected transient int[] featureColumnIndexes;

    public TrainSet(PlRowSet plRowSet, String labelColumn,
                    String[] featureColumns) {
        ColumnSetMetadata columnSetMetadata = plRowSet.getColumnSetMetadata();
        labelVector = new int[plRowSet.getRowsCount()];
        labelColumnIndex = columnSetMetadata.getColumnIndex(labelColumn);
        labelColumnMetadata = columnSetMetadata.getColumn(labelColumn);
        labels = new LinkedList<Serializable>();
        // Feature indexes must be resolved before buildFeatureColumns, and the expanded column
        // count must be known before the matrix is allocated.
        featureColumnIndexes = ColumnSetMetadataUtils.getColumnIndexes(plRowSet.getColumnSetMetadata(), featureColumns);
        buildFeatureColumns(columnSetMetadata);
        featureVectors = new double[plRowSet.getRowsCount()][featureColumnMetadatas.length];
        buildData(plRowSet);
    }

    /**
     * Without a label column, labelVector and labels stay null, so getLabelVector and getLabels
     * return null.
     */
    public TrainSet(PlRowSet plRowSet, String[] featureColumns) {
        ColumnSetMetadata columnSetMetadata = plRowSet.getColumnSetMetadata();
        featureColumnIndexes = ColumnSetMetadataUtils.getColumnIndexes(plRowSet.getColumnSetMetadata(), featureColumns);
        buildFeatureColumns(columnSetMetadata);
        featureVectors = new double[plRowSet.getRowsCount()][featureColumnMetadatas.length];
        buildData(plRowSet);
    }

    protected void buildFeatureColumns(ColumnSetMetadata columnSetMetadata) {
        List<ColumnMetadata> columnMetadatas = new LinkedList<ColumnMetadata>();
        for (int featureColumnIndex : featureColumnIndexes) {
            ColumnMetadata columnMetadata = columnSetMetadata.getColumn(featureColumnIndex);
            if (columnMetadata.getType() instanceof ObjectType) {
                ObjectType objectType = (ObjectType) columnMetadata.getType();
                if (objectType.getDeclarationName().equals(RealVector.class.getName())) {
                    int scale = columnMetadata.getScale();
                    // A scale of -1 leaves the expanded width unknown, so the column is rejected.
                    if (scale == -1) {
                        throw new IllegalStateException(String.format("The scale of column '%s' is invalid!",
                                columnMetadata.getName()));
                    }
                    columnMetadatas.addAll(buildFeatureColumns(columnMetadata, scale));
                } else {
                    columnMetadatas.add(columnMetadata);
                }
            } else {
                columnMetadatas.add(columnMetadata);
            }
        }
        featureColumnMetadatas = new ColumnMetadata[columnMetadatas.size()];
        columnMetadatas.toArray(featureColumnMetadatas);
    }

    protected List<ColumnMetadata> buildFeatureColumns(ColumnMetadata columnMetadata,
                                                       int scale) {
        List<ColumnMetadata> columnMetadatas = new LinkedList<ColumnMetadata>();
        for (int i = 0; i < scale; i++) {
            // A RealVector column named v with scale 3 becomes v_0, v_1 and v_2.
            String name = String.format("%s_%d", columnMetadata.getName(), i);
            ColumnMetadata nm = new GeneralColumnMetadata(name);
            nm.setType(DataTypeUtils.DOUBLE_TYPE);
            columnMetadatas.add(nm);
        }
        return columnMetadatas;
    }

    protected void buildData(PlRowSet plRowSet) {
        int rowIndex = 0;
        for (Object[] row : plRowSet.getRows()) {
            if (labelVector != null) {
                fillLabelVector(row, rowIndex);
            }
            fillFeatureVectors(row, rowIndex);
            rowIndex++;
        }
    }

    protected void fillLabelVector(Object[] row, int rowIndex) {
        Object v = row[labelColumnIndex];
        // Linear lookup with equals; for example, labels a, b, a give labels [a, b] and codes 0,
        // 1, 0.
        int inx = labels.indexOf(v);
        if (inx == -1) {
            inx = labels.size();
            labels.add((Serializable) v);
        }
        labelVector[rowIndex] = inx;
    }

    protected void fillFeatureVectors(Object[] row, int rowIndex) {
        int featureIndex = 0;
        for (int i = 0; i < featureColumnIndexes.length; i++) {
            Object v = row[featureColumnIndexes[i]];
            if (v == null) {
                throw new IllegalArgumentException("The data set have missing values. Please process the missing value first!");
            }
            if (v instanceof RealVector) {
                // Advances by the vector's own dimension: with a double column x and a three-entry
                // vector column v, the row is x, v_0, v_1, v_2 and featureIndex moves 0, 1, 4. The
                // layout matches the metadata only when each vector's dimension equals its
                // column's scale.
                featureIndex += fillFeatureVectors((RealVector) v, rowIndex, featureIndex);
            } else {
                // Any other value must be a Number, or the cast throws ClassCastException.
                featureVectors[rowIndex][featureIndex] = ((Number) v).doubleValue();
                featureIndex += 1;
            }
        }
    }

    protected int fillFeatureVectors(RealVector realVector,
                                     int rowIndex,
                                     int featureIndex) {
        for (int i = 0; i < realVector.getDimension(); i++) {
            featureVectors[rowIndex][featureIndex + i] = realVector.getEntry(i);
        }
        return realVector.getDimension();
    }

    public ColumnMetadata getLabelColumn() {
        return labelColumnMetadata;
    }

    public ColumnMetadata[] getFeatureColumns() {
        return featureColumnMetadatas;
    }

    public int[] getLabelVector() {
        return labelVector;
    }

    public List<Serializable> getLabels() {
        return labels;
    }

    public double[][] getFeatureVectors() {
        return featureVectors;
    }
}

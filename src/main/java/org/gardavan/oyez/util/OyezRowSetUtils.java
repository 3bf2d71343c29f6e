/*
 * Converts a PlRowSet into column-oriented numeric data for the Smile library, either as plain
 * double arrays or as a DataFrame whose first column is the label, followed by the features in the
 * given order. Each column goes through toVectors, which picks a vector type from the column's
 * declared type and expands a RealVector column into one double vector per entry. A label column
 * is either converted like a feature or, when a label list is passed, coded as integers against
 * that list, which grows as new values appear. The name-based overloads resolve names to indexes
 * and delegate to the index-based ones.
 */
package org.gardavan.oyez.util;

import java.lang.reflect.Array;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.math3.linear.RealVector;
import org.gardavan.base.types.DataType;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.base.types.ObjectType;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.datax.util.sd.ColumnSetMetadataUtils;

import smile.data.DataFrame;
import smile.data.vector.BaseVector;
import smile.data.vector.DoubleVector;
import smile.data.vector.FloatVector;
import smile.data.vector.IntVector;
import smile.data.vector.LongVector;

public abstract class OyezRowSetUtils {
    /**
     * Builds one array per feature, indexed featureVectors[feature][row], the transpose of the row
     * layout. Every value must be a non-null Number, and RealVector columns are not expanded here.
     */
    public static double[][] toFeatureVectors(PlRowSet plRowSet, String[] featureColumns){
        double[][] featureVectors = new double[featureColumns.length][];
        for (int i = 0; i < featureColumns.length; i++){
            featureVectors[i] = new double[plRowSet.getRowsCount()];
        }
        int[] featureColumnIndexes = ColumnSetMetadataUtils.getColumnIndexes(plRowSet.getColumnSetMetadata(), featureColumns);
        int i = 0;
        for (Object[] row : plRowSet.getRows()){
            for (int j = 0; j < featureColumnIndexes.length; j++) {
                featureVectors[j][i] = ((Number)row[featureColumnIndexes[j]]).doubleValue();
            }
            i++;
        }
        return featureVectors;
    }

    public static DataFrame toDataFrame(PlRowSet plRowSet,
                                        String labelColumn,
                                        String[] featureColumns) {
        int labelcolumnIndex = plRowSet.getColumnSetMetadata().getColumnIndex(labelColumn);
        return toDataFrame(plRowSet, labelcolumnIndex,
                ColumnSetMetadataUtils.getColumnIndexes(plRowSet.getColumnSetMetadata(), featureColumns));
    }

    public static DataFrame toDataFrame(PlRowSet plRowSet, int labelIndex,
                                        int[] columnIndexes) {
        List<BaseVector> vectorList = new LinkedList<BaseVector>();
        // The label goes through toVectors like a feature, so it keeps its declared numeric type
        // instead of being coded.
        vectorList.addAll(toVectors(plRowSet, labelIndex));
        for (int i = 0; i < columnIndexes.length; i++) {
            vectorList.addAll(toVectors(plRowSet, columnIndexes[i]));
        }
        BaseVector[] baseVectors = new BaseVector[vectorList.size()];
        vectorList.toArray(baseVectors);
        // DataFrame.of takes the vectors in list order, so the label is column 0, followed by each
        // feature or its expanded parts.
        return DataFrame.of(baseVectors);
    }

    public static DataFrame toDataFrame(PlRowSet plRowSet,
                                        String labelColumn,
                                        String[] featureColumns,
                                        List<Object> labelList) {
        int labelcolumnIndex = plRowSet.getColumnSetMetadata().getColumnIndex(labelColumn);
        return toDataFrame(plRowSet, labelcolumnIndex,
                ColumnSetMetadataUtils.getColumnIndexes(plRowSet.getColumnSetMetadata(), featureColumns), labelList);
    }

    public static DataFrame toDataFrame(PlRowSet plRowSet, int labelIndex,
                                        int[] columnIndexes, List<Object> labelList) {
        List<BaseVector> vectorList = new LinkedList<BaseVector>();
        // The caller owns labelList and it is changed in place: values not yet in it are appended,
        // so a list already filled from another row set keeps the same codes. Example: list [yes]
        // and labels no, yes, no give codes 1, 0, 1 and leave the list as [yes, no].
        vectorList.addAll(toLabelVector(plRowSet, labelIndex, labelList));
        for (int i = 0; i < columnIndexes.length; i++) {
            vectorList.addAll(toVectors(plRowSet, columnIndexes[i]));
        }
        BaseVector[] baseVectors = new BaseVector[vectorList.size()];
        vectorList.toArray(baseVectors);
        return DataFrame.of(baseVectors);
    }

    /**
     * Wraps the single coded vector in a list so the caller can add it with addAll, like the
     * output of toVectors.
     */
    protected static List<? extends BaseVector> toLabelVector(PlRowSet plRowSet,
                                                              int columnIndex,
                                                              List<Object> labelList) {
        ColumnMetadata columnMetadata = plRowSet.getColumnSetMetadata().getColumn(columnIndex);
        List<BaseVector> vectorList = new LinkedList<BaseVector>();
        vectorList.add(toLabelVector(plRowSet, columnMetadata.getName(), columnIndex, labelList));
        return vectorList;
    }

    protected static IntVector toLabelVector(PlRowSet plRowSet,
                                             String columnName, int columnIndex,
                                             List<Object> labelList) {
        int[] ary = new int[plRowSet.getRowsCount()];
        int o = 0;
        for (Object[] row : plRowSet.getRows()) {
            // indexOf compares with equals and scans the list, so each row costs time proportional
            // to the number of distinct labels seen so far.
            int i = labelList.indexOf(row[columnIndex]);
            if (i == -1){
                ary[o++] = labelList.size();
                labelList.add(row[columnIndex]);
            } else{
                ary[o++] = i;
            }
        }
        return IntVector.of(columnName, ary);
    }

    /**
     * Returns a list because one RealVector column becomes several vectors; each of the four
     * numeric types yields exactly one vector named after the column.
     */
    public static List<? extends BaseVector> toVectors(PlRowSet plRowSet,
                                                       int columnIndex) {
        ColumnMetadata columnMetadata = plRowSet.getColumnSetMetadata().getColumn(columnIndex);
        DataType dataType = columnMetadata.getType();
        if (dataType instanceof ObjectType) {
            ObjectType objectType = (ObjectType) dataType;
            // An ObjectType other than RealVector drops out of this branch to the exception below,
            // as does any type other than the four numeric ones.
            if (objectType.getDeclarationName()
                    .equals(RealVector.class.getName())) {
                int scale = columnMetadata.getScale();
                // A scale of -1 means the entry count is unknown, and without it the number of
                // output vectors can't be set.
                if (scale == -1) {
                    throw new IllegalStateException(
                            String.format("The scale of column '%s' is invalid!",
                                    columnMetadata.getName()));
                }
                return toDoubleVectors(plRowSet, columnMetadata.getName(),
                        columnIndex, scale);
            }
        } else if (dataType.equals(DataTypeUtils.INTEGER_TYPE)) {
            List<IntVector> intVectors = new LinkedList<IntVector>();
            intVectors.add(toIntVector(plRowSet, columnMetadata.getName(), columnIndex));
            return intVectors;
        } else if (dataType.equals(DataTypeUtils.LONG_TYPE)) {
            List<LongVector> longVectors = new LinkedList<LongVector>();
            longVectors.add(toLongVector(plRowSet, columnMetadata.getName(), columnIndex));
            return longVectors;
        } else if (dataType.equals(DataTypeUtils.FLOAT_TYPE)) {
            List<FloatVector> floatVectors = new LinkedList<FloatVector>();
            floatVectors.add(toFloatVector(plRowSet, columnMetadata.getName(), columnIndex));
            return floatVectors;
        } else if (dataType.equals(DataTypeUtils.DOUBLE_TYPE)) {
            List<DoubleVector> doubleVectors = new LinkedList<DoubleVector>();
            doubleVectors.add(toDoubleVector(plRowSet, columnMetadata.getName(), columnIndex));
            return doubleVectors;
        }
        throw new IllegalArgumentException(String.format(
                "Unsupported data type! For example the type '%s' of column '%s'!",
                dataType.getName().name(), columnMetadata.getName()));
    }

    protected static IntVector toIntVector(PlRowSet plRowSet,
                                           String columnName, int columnIndex) {
        int[] ary = new int[plRowSet.getRowsCount()];
        // o counts rows as they are read, so the row iteration must yield exactly getRowsCount
        // rows to fill the array.
        int o = 0;
        for (Object[] row : plRowSet.getRows()) {
            ary[o++] = DataTypeUtils.convert2Integer(row[columnIndex], null);
        }
        return IntVector.of(columnName, ary);
    }

    protected static LongVector toLongVector(PlRowSet plRowSet,
                                             String columnName, int columnIndex) {
        long[] ary = new long[plRowSet.getRowsCount()];
        int o = 0;
        for (Object[] row : plRowSet.getRows()) {
            ary[o++] = DataTypeUtils.convert2Long(row[columnIndex], null);
        }
        return LongVector.of(columnName, ary);
    }

    protected static FloatVector toFloatVector(PlRowSet plRowSet,
                                               String columnName, int columnIndex) {
        float[] ary = new float[plRowSet.getRowsCount()];
        int o = 0;
        for (Object[] row : plRowSet.getRows()) {
            ary[o++] = DataTypeUtils.convert2Float(row[columnIndex], null);
        }
        return FloatVector.of(columnName, ary);
    }

    protected static DoubleVector toDoubleVector(PlRowSet plRowSet,
                                                 String columnName,
                                                 int columnIndex) {
        double[] ary = new double[plRowSet.getRowsCount()];
        int o = 0;
        for (Object[] row : plRowSet.getRows()) {
            ary[o++] = DataTypeUtils.convert2Double(row[columnIndex], null);
        }
        return DoubleVector.of(columnName, ary);
    }

    protected static List<DoubleVector> toDoubleVectors(PlRowSet plRowSet,
                                                        String columnName,
                                                        int columnIndex,
                                                        int scale) {
        // Transposes the vectors, so that entry i of row o goes to arys[i][o]. Example: column emb
        // with scale 2 and rows (1, 2) and (3, 4) gives emb_0 = [1, 3] and emb_1 = [2, 4].
        double[][] arys = new double[scale][plRowSet.getRowsCount()];
        int o = 0;
        for (Object[] row : plRowSet.getRows()) {
            RealVector realVector = (RealVector) row[columnIndex];
            // Only the first scale entries are read: a vector with fewer entries makes getEntry
            // fail, and any extra entries are dropped.
            for (int i = 0; i < scale; i++) {
                arys[i][o] = realVector.getEntry(i);
            }
            o++;
        }
        List<DoubleVector> doubleVectors = new LinkedList<DoubleVector>();
        for (int i = 0; i < scale; i++) {
            String name = String.format("%s_%d", columnName, i);
            DoubleVector doubleVector = DoubleVector.of(name, arys[i]);
            doubleVectors.add(doubleVector);
        }
        return doubleVectors;
    }

    /**
     * Reuses the given array if it is long enough. Otherwise it allocates one of the same
     * component type (an Object[] when the array is null), sized to the row count. In a longer
     * array, the elements past the row count are left untouched, and the element cast is
     * unchecked.
     */
    public static <T> T[] toVector(PlRowSet plRowSet, String column, T[] vector){
        if (vector == null || vector.length < plRowSet.getRowsCount()){
            vector = (T[]) Array.newInstance(vector == null ? Object.class : vector.getClass().getComponentType(), plRowSet.getRowsCount());
        }
        // The column is looked up by name, and rows are written from position 0 in iteration
        // order.
        int labelcolumnIndex = plRowSet.getColumnSetMetadata().getColumnIndex(column);
        int i = 0;
        for (Object[] row : plRowSet.getRows()) {
            // The cast is unchecked, but storing a value whose type doesn't match the array's
            // component type throws ArrayStoreException.
            vector[i++] = (T) row[labelcolumnIndex];
        }
        return vector;
    }
}

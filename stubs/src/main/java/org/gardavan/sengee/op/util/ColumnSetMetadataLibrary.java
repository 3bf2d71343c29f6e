// Stand-in for the maker's ColumnSetMetadataLibrary: only the members this project calls.
package org.gardavan.sengee.op.util;

import org.gardavan.base.types.DataType;
import org.gardavan.base.types.DataTypeName;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;

/**
 * The column sets of the platform's fixed row layouts.
 */
public abstract class ColumnSetMetadataLibrary {
    public static final DataType OBJECT_TYPE = new DataType(DataTypeName.Object, Object.class);

    /**
     * A model row (a port of that flow data type): modelType, algor, model (the model object),
     * operatorId.
     */
    public static ColumnSetMetadata createModelMetadata(String flowDataType) {
        GeneralColumnSetMetadata metadata = new GeneralColumnSetMetadata(flowDataType);
        addColumn(metadata, "modelType", DataTypeUtils.STRING_TYPE);
        addColumn(metadata, "algor", DataTypeUtils.STRING_TYPE);
        addColumn(metadata, "model", OBJECT_TYPE);
        addColumn(metadata, "operatorId", DataTypeUtils.STRING_TYPE);
        return metadata;
    }

    protected static void addColumn(GeneralColumnSetMetadata metadata, String name, DataType type) {
        GeneralColumnMetadata column = new GeneralColumnMetadata(name);
        column.setType(type);
        metadata.addColumn(column);
    }

    /**
     * Metric rows: metric (the name), value.
     */
    public static ColumnSetMetadata createMetricsMetadata(String flowDataType) {
        GeneralColumnSetMetadata metadata = new GeneralColumnSetMetadata(flowDataType);
        addColumn(metadata, "metric", DataTypeUtils.STRING_TYPE);
        addColumn(metadata, "value", DataTypeUtils.DOUBLE_TYPE);
        return metadata;
    }

    /**
     * Aggregated metric rows of a cross validation: trainer, metric, mean, max, min.
     */
    public static ColumnSetMetadata createValidationMetricsMetadata() {
        GeneralColumnSetMetadata metadata = new GeneralColumnSetMetadata("/metrics/agg");
        addColumn(metadata, "trainer", DataTypeUtils.STRING_TYPE);
        addColumn(metadata, "metric", DataTypeUtils.STRING_TYPE);
        addColumn(metadata, "mean", DataTypeUtils.DOUBLE_TYPE);
        addColumn(metadata, "max", DataTypeUtils.DOUBLE_TYPE);
        addColumn(metadata, "min", DataTypeUtils.DOUBLE_TYPE);
        return metadata;
    }

    /**
     * The row an operator hands itself on with (to a validator): operator.
     */
    public static ColumnSetMetadata createPazoMetadata() {
        GeneralColumnSetMetadata metadata = new GeneralColumnSetMetadata("/pazo");
        addColumn(metadata, "operator", OBJECT_TYPE);
        return metadata;
    }

    /**
     * Distance rows: srcId, dstId, distance, algorithm.
     */
    public static ColumnSetMetadata createDistanceMetadata() {
        GeneralColumnSetMetadata metadata = new GeneralColumnSetMetadata("/distance");
        addColumn(metadata, "srcId", DataTypeUtils.STRING_TYPE);
        addColumn(metadata, "dstId", DataTypeUtils.STRING_TYPE);
        addColumn(metadata, "distance", DataTypeUtils.DOUBLE_TYPE);
        addColumn(metadata, "algorithm", DataTypeUtils.STRING_TYPE);
        return metadata;
    }
}

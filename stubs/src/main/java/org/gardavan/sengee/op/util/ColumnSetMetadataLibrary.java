// Stand-in for the maker's ColumnSetMetadataLibrary: only the members this project calls.
package org.gardavan.sengee.op.util;

import org.gardavan.base.types.DataType;
import org.gardavan.base.types.DataTypeName;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.sengee.opa.StreamContentType;

/**
 * The column sets of the standard flow data types.
 */
public abstract class ColumnSetMetadataLibrary {
    public static final DataType OBJECT_TYPE = new DataType(DataTypeName.Object, Object.class);

    /**
     * "/dataStream": streamName, dataStream (an open InputStream), streamSize (bytes),
     * lastModifiedTime (ms), owner, streamMetas (a Map); stream and map columns have no data type.
     */
    public static ColumnSetMetadata createDataStreamMetadata() {
        return create("dataStream", "streamName", DataTypeUtils.STRING_TYPE, "dataStream", null,
                "streamSize", DataTypeUtils.LONG_TYPE, "lastModifiedTime", DataTypeUtils.LONG_TYPE,
                "owner", DataTypeUtils.STRING_TYPE, "streamMetas", null);
    }

    protected static ColumnSetMetadata create(String name, Object... namesAndTypes) {
        GeneralColumnSetMetadata columnSetMetadata = new GeneralColumnSetMetadata(name);
        for (int i = 0; i < namesAndTypes.length; i += 2) {
            GeneralColumnMetadata column = new GeneralColumnMetadata((String) namesAndTypes[i]);
            column.setType((DataType) namesAndTypes[i + 1]);
            columnSetMetadata.addColumn(column);
        }
        return columnSetMetadata;
    }

    /**
     * "/dataBytes", what a writer hands to a bytes output: entityType (the written data's type),
     * dataBytes (the serialized bytes), columnSetMetadata (of the written columns), rowCount.
     */
    public static ColumnSetMetadata createDataBytesMetadata() {
        return create("dataBytes", "entityType", DataTypeUtils.STRING_TYPE, "dataBytes", DataTypeUtils.BINARY_TYPE,
                "columnSetMetadata", null, "rowCount", DataTypeUtils.INTEGER_TYPE);
    }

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
     * "/streamInfo", a stream's attributes without its content: streamName, streamSize,
     * lastModifiedTime, owner, streamMetas.
     */
    public static ColumnSetMetadata createStreamInfoMetadata() {
        return create("streamInfo", "streamName", DataTypeUtils.STRING_TYPE,
                "streamSize", DataTypeUtils.LONG_TYPE, "lastModifiedTime", DataTypeUtils.LONG_TYPE,
                "owner", DataTypeUtils.STRING_TYPE, "streamMetas", null);
    }

    /**
     * "/streamBlock": streamName, content (text, or bytes in binary mode), length, lastModifiedTime,
     * owner, streamMetas.
     */
    public static ColumnSetMetadata createBlockMetadata(boolean binMode) {
        GeneralColumnSetMetadata metadata = new GeneralColumnSetMetadata("/streamBlock");
        add(metadata, "streamName", "String");
        add(metadata, "content", binMode ? "Binary" : "String");
        add(metadata, "length", "Integer");
        add(metadata, "lastModifiedTime", "Timestamp");
        add(metadata, "owner", "String");
        add(metadata, "streamMetas", "Map");
        return metadata;
    }

    protected static void add(GeneralColumnSetMetadata metadata, String name, String type) {
        GeneralColumnMetadata column = new GeneralColumnMetadata(name);
        column.setType(DataTypeUtils.createDataType(type));
        metadata.addColumn(column);
    }

    /**
     * The layout of a resource row (a connection handed from a ...Conn operator to its readers and
     * writers): connType, dbType, dbName (String) and the live resource object (no data type).
     */
    public static ColumnSetMetadata createResMetadata(String connType) {
        GeneralColumnSetMetadata metadata = new GeneralColumnSetMetadata(connType);
        for (String name : new String[] {"connType", "dbType", "dbName"}) {
            GeneralColumnMetadata column = new GeneralColumnMetadata(name);
            column.setType(DataTypeUtils.STRING_TYPE);
            metadata.addColumn(column);
        }
        metadata.addColumn(new GeneralColumnMetadata("resource"));
        return metadata;
    }

    /** streamName, text, length, position, page, meta: text found in a stream. */
    public static ColumnSetMetadata createD1RegionFeatureMetadata() {
        return create("/d1RegionFeature", "streamName", DataTypeUtils.STRING_TYPE, "text", DataTypeUtils.STRING_TYPE,
                "length", DataTypeUtils.INTEGER_TYPE, "position", DataTypeUtils.INTEGER_TYPE,
                "page", DataTypeUtils.INTEGER_TYPE, "meta", OBJECT_TYPE);
    }

    /** streamName, label, score, x, y, width, height, content: regions of an image. */
    public static ColumnSetMetadata createD2RegionFeatureMetadata(StreamContentType contentType) {
        return create("/d2RegionFeature", "streamName", DataTypeUtils.STRING_TYPE, "label", DataTypeUtils.STRING_TYPE,
                "score", DataTypeUtils.DOUBLE_TYPE, "x", DataTypeUtils.INTEGER_TYPE, "y", DataTypeUtils.INTEGER_TYPE,
                "width", DataTypeUtils.INTEGER_TYPE, "height", DataTypeUtils.INTEGER_TYPE,
                "content", contentType == StreamContentType.TEXT ? DataTypeUtils.STRING_TYPE : OBJECT_TYPE);
    }

    /** streamName, text, start, end (seconds), language: timed text of a stream. */
    public static ColumnSetMetadata createTimeSeriesTextMetadata() {
        return create("/timeSeriesText", "streamName", DataTypeUtils.STRING_TYPE, "text", DataTypeUtils.STRING_TYPE,
                "start", DataTypeUtils.DOUBLE_TYPE, "end", DataTypeUtils.DOUBLE_TYPE, "language", DataTypeUtils.STRING_TYPE);
    }

    /** "/orderedText": streamName (a partition name), ordinal, content. */
    public static ColumnSetMetadata createOrderedTextMetadata() {
        return create("/orderedText", "streamName", DataTypeUtils.STRING_TYPE, "ordinal", DataTypeUtils.INTEGER_TYPE,
                "content", DataTypeUtils.STRING_TYPE);
    }

    /** "/orderedRelations": streamName, ordinal, then source, relation and destination as id and name. */
    public static ColumnSetMetadata createOrderedRelationsMetadata() {
        return create("/orderedRelations", "streamName", DataTypeUtils.STRING_TYPE, "ordinal", DataTypeUtils.INTEGER_TYPE,
                "srcId", DataTypeUtils.STRING_TYPE, "srcName", DataTypeUtils.STRING_TYPE, "relId", DataTypeUtils.STRING_TYPE,
                "relName", DataTypeUtils.STRING_TYPE, "dstId", DataTypeUtils.STRING_TYPE, "dstName", DataTypeUtils.STRING_TYPE);
    }

    /** "/flatTable", one row a table cell: tableName, rowIndex, columnIndex (text), value. */
    public static ColumnSetMetadata createFlatTableMetadata() {
        return create("/flatTable", "tableName", DataTypeUtils.STRING_TYPE, "rowIndex", DataTypeUtils.INTEGER_TYPE,
                "columnIndex", DataTypeUtils.STRING_TYPE, "value", DataTypeUtils.STRING_TYPE);
    }

    /**
     * "/objectStream", a chunk of elements split from a stream: streamName (a partition name), objects (an
     * Object[]), count, lastModifiedTime, owner, streamMetas.
     */
    public static ColumnSetMetadata createObjectStreamMetadata() {
        return create("/objectStream", "streamName", DataTypeUtils.STRING_TYPE, "objects", OBJECT_TYPE,
                "count", DataTypeUtils.INTEGER_TYPE, "lastModifiedTime", DataTypeUtils.LONG_TYPE,
                "owner", DataTypeUtils.STRING_TYPE, "streamMetas", null);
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

    /**
     * An image row of the flow data type ("/image" an OpenCV Mat, "/image/buf" a BufferedImage):
     * imageName, imageType (the format, such as "png"), image.
     */
    public static ColumnSetMetadata createImageMetadata(String flowDataType) {
        return create(flowDataType, "imageName", DataTypeUtils.STRING_TYPE, "imageType", DataTypeUtils.STRING_TYPE,
                "image", OBJECT_TYPE);
    }
}

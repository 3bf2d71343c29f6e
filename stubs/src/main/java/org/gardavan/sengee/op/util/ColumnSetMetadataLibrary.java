// Stand-in for the maker's ColumnSetMetadataLibrary: only the members this project calls.
package org.gardavan.sengee.op.util;

import java.io.InputStream;
import java.util.Map;

import org.gardavan.base.types.DataType;
import org.gardavan.base.types.DataTypeName;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.sengee.opa.StreamContentType;

/**
 * The column sets of the stream data types, in the order their rows fill them.
 */
public abstract class ColumnSetMetadataLibrary {
    protected static final DataType STRING = DataTypeUtils.STRING_TYPE;
    protected static final DataType LONG = DataTypeUtils.LONG_TYPE;
    protected static final DataType INTEGER = DataTypeUtils.INTEGER_TYPE;
    protected static final DataType DOUBLE = DataTypeUtils.DOUBLE_TYPE;
    protected static final DataType MAP = new DataType(DataTypeName.Object, Map.class);
    protected static final DataType STREAM = new DataType(DataTypeName.Object, InputStream.class);
    protected static final DataType OBJECT = new DataType(DataTypeName.Object, Object.class);

    protected static ColumnSetMetadata create(String name, Object... namesAndTypes) {
        ColumnSetMetadata columnSetMetadata = new GeneralColumnSetMetadata(name);
        for (int i = 0; i < namesAndTypes.length; i += 2) {
            GeneralColumnMetadata columnMetadata = new GeneralColumnMetadata((String) namesAndTypes[i]);
            columnMetadata.setType((DataType) namesAndTypes[i + 1]);
            columnSetMetadata.addColumn(columnMetadata);
        }
        return columnSetMetadata;
    }

    /** streamName, dataStream, size, lastModified, charset, meta. */
    public static ColumnSetMetadata createDataStreamMetadata() {
        return create("/dataStream", "streamName", STRING, "dataStream", STREAM, "size", LONG, "lastModified", LONG,
                "charset", STRING, "meta", MAP);
    }

    /** streamName, text, length, position, page, meta: text found in a stream. */
    public static ColumnSetMetadata createD1RegionFeatureMetadata() {
        return create("/d1RegionFeature", "streamName", STRING, "text", STRING, "length", INTEGER, "position",
                INTEGER, "page", INTEGER, "meta", MAP);
    }

    /** streamName, label, score, x, y, width, height, content: regions of an image. */
    public static ColumnSetMetadata createD2RegionFeatureMetadata(StreamContentType contentType) {
        return create("/d2RegionFeature", "streamName", STRING, "label", STRING, "score", DOUBLE, "x", INTEGER, "y",
                INTEGER, "width", INTEGER, "height", INTEGER,
                "content", contentType == StreamContentType.TEXT ? STRING : OBJECT);
    }

    /** streamName, text, length, position, page, meta: a block of a stream's text. */
    public static ColumnSetMetadata createBlockMetadata(boolean withStream) {
        return create("/streamBlock", "streamName", STRING, "text", STRING, "length", INTEGER, "position", INTEGER,
                "page", INTEGER, "meta", MAP);
    }

    /** streamName, text, start, end (seconds), language: timed text of a stream. */
    public static ColumnSetMetadata createTimeSeriesTextMetadata() {
        return create("/timeSeriesText", "streamName", STRING, "text", STRING, "start", DOUBLE, "end", DOUBLE,
                "language", STRING);
    }
}

// Stand-in for the maker's ColumnSetMetadataLibrary: only the members this project calls.
package org.gardavan.sengee.op.util;

import org.gardavan.base.types.DataType;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;

/**
 * The column sets of the standard flow data types.
 */
public abstract class ColumnSetMetadataLibrary {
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
     * "/streamBlock", a whole stream as one block: streamName, data (bytes, or text when binMode
     * is false), size (bytes or chars), lastModifiedTime, owner, streamMetas (a Map, no data type).
     */
    public static ColumnSetMetadata createBlockMetadata(boolean binMode) {
        return create("streamBlock", "streamName", DataTypeUtils.STRING_TYPE, "data",
                binMode ? DataTypeUtils.BINARY_TYPE : DataTypeUtils.STRING_TYPE, "size",
                DataTypeUtils.INTEGER_TYPE, "lastModifiedTime", DataTypeUtils.LONG_TYPE, "owner",
                DataTypeUtils.STRING_TYPE, "streamMetas", null);
    }
}

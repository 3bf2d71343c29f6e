// Stand-in for the maker's ColumnSetMetadataLibrary: only the members this project calls.
package org.gardavan.sengee.op.util;

import org.gardavan.base.types.DataType;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;

/**
 * The column sets of the engine's standard row layouts.
 */
public abstract class ColumnSetMetadataLibrary {
    /**
     * A writer's serialized output: entityType, data (the bytes), columnSetMetadata (of the rows
     * written), rowCount.
     */
    public static ColumnSetMetadata createDataBytesMetadata() {
        return create("/dataBytes", "entityType", DataTypeUtils.STRING_TYPE, "data",
                DataTypeUtils.BINARY_TYPE, "columnSetMetadata", DataTypeUtils.OBJECT_TYPE,
                "rowCount", DataTypeUtils.INTEGER_TYPE);
    }

    /**
     * A whole stream as one block: streamName, data (bytes, or text when binMode is false), size
     * (bytes or chars), lastModifiedTime, owner, streamMetas.
     */
    public static ColumnSetMetadata createBlockMetadata(boolean binMode) {
        return create("/streamBlock", "streamName", DataTypeUtils.STRING_TYPE, "data",
                binMode ? DataTypeUtils.BINARY_TYPE : DataTypeUtils.STRING_TYPE, "size",
                DataTypeUtils.INTEGER_TYPE, "lastModifiedTime", DataTypeUtils.LONG_TYPE, "owner",
                DataTypeUtils.STRING_TYPE, "streamMetas", DataTypeUtils.OBJECT_TYPE);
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
}

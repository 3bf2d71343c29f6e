// Stand-in for the maker's ColumnSetMetadataLibrary: only the members this project calls.
package org.gardavan.sengee.op.util;

import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;

/**
 * The column sets of the common flow data types.
 */
public abstract class ColumnSetMetadataLibrary {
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
}

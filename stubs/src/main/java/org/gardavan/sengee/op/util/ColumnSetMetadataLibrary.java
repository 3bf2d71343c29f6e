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
}

// Stand-in for the maker's VectorDBTypeConvertor: only the members this project calls.
package org.gardavan.sengee.op.writer.db;

import com.tencent.tcvectordb.model.param.collection.FieldType;

import org.gardavan.sengee.datax.mapper.DataTypeConvertor;

/** A mapping's data type as a vector database field type (String, Uint64, Vector, ...). */
public class VectorDBTypeConvertor implements DataTypeConvertor<FieldType> {
    @Override
    public FieldType convert(String dataType) {
        if (dataType == null || dataType.trim().isEmpty()) {
            return null;
        }
        for (FieldType type : FieldType.values()) {
            if (type.name().equalsIgnoreCase(dataType.trim())) {
                return type;
            }
        }
        throw new IllegalArgumentException(String.format("Unknown field type '%s'!", dataType));
    }
}

// Stand-in for the maker's MilvusDataTypeConvertor: only the members this project calls.
package org.gardavan.sengee.op.writer.db;

import io.milvus.grpc.DataType;

import org.gardavan.sengee.datax.mapper.DataTypeConvertor;

/** A mapping's data type as a Milvus field type: a Milvus type name (Int64, VarChar, FloatVector, ...). */
public class MilvusDataTypeConvertor implements DataTypeConvertor<DataType> {
    @Override
    public DataType convert(String dataType) {
        return dataType == null || dataType.trim().isEmpty() ? null : DataType.valueOf(dataType.trim());
    }
}

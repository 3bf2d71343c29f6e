// Stand-in helper of the maker's Milvus querier: a collection's fields and their data types.
package org.gardavan.moql.querier.milvus;

import java.util.ArrayList;
import java.util.List;

import io.milvus.client.MilvusServiceClient;
import io.milvus.grpc.DescribeCollectionResponse;
import io.milvus.param.R;
import io.milvus.param.collection.DescribeCollectionParam;
import io.milvus.param.collection.FieldType;
import io.milvus.response.DescCollResponseWrapper;

import org.gardavan.base.types.DataType;
import org.gardavan.base.types.DataTypeUtils;

public abstract class MilvusMetadata {
    public static List<FieldType> fields(MilvusServiceClient client, String dbName, String collection) {
        DescribeCollectionParam.Builder builder = DescribeCollectionParam.newBuilder().withCollectionName(collection);
        if (dbName != null && !dbName.isEmpty()) {
            builder.withDatabaseName(dbName);
        }
        R<DescribeCollectionResponse> response = client.describeCollection(builder.build());
        if (response.getException() != null) {
            throw new IllegalArgumentException(response.getException().getMessage(), response.getException());
        }
        return new DescCollResponseWrapper(response.getData()).getFields();
    }

    public static List<String> fieldNames(MilvusServiceClient client, String dbName, String collection) {
        List<String> names = new ArrayList<String>();
        for (FieldType field : fields(client, dbName, collection)) {
            names.add(field.getName());
        }
        return names;
    }

    /** The data type of a Milvus field's values as the reader writes them. */
    public static DataType toDataType(io.milvus.grpc.DataType type) {
        switch (type) {
            case Bool: return DataTypeUtils.BOOLEAN_TYPE;
            case Int8: case Int16: case Int32: return DataTypeUtils.INTEGER_TYPE;
            case Int64: return DataTypeUtils.LONG_TYPE;
            case Float: return DataTypeUtils.FLOAT_TYPE;
            case Double: return DataTypeUtils.DOUBLE_TYPE;
            case FloatVector: return DataTypeUtils.createDataType("Array[Float]");
            default: return DataTypeUtils.STRING_TYPE;
        }
    }
}

// Stand-in for the maker's VectorDBReaderDescriptor: only the members this project calls.
package org.gardavan.sengee.op.reader.db;

import com.tencent.tcvectordb.client.VectorDBClient;
import com.tencent.tcvectordb.model.param.collection.FieldType;
import com.tencent.tcvectordb.model.param.collection.IndexField;

import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;

public abstract class VectorDBReaderDescriptor {
    /**
     * The columns of a collection's indexed fields: String as String, Uint64 as Long, Vector as
     * Array[Float]; and "score" (Double), the distance a search gives.
     */
    public static ColumnSetMetadata getCollectionColumnSetMetadata(VectorDBClient client, String database,
            String collection) {
        GeneralColumnSetMetadata metadata = new GeneralColumnSetMetadata(collection);
        for (IndexField field : client.database(database).describeCollection(collection).getIndexes()) {
            GeneralColumnMetadata column = new GeneralColumnMetadata(field.getFieldName());
            column.setType(field.getFieldType() == FieldType.Vector ? DataTypeUtils.createDataType("Array[Float]")
                    : field.getFieldType() == FieldType.Uint64 ? DataTypeUtils.LONG_TYPE : DataTypeUtils.STRING_TYPE);
            metadata.addColumn(column);
        }
        GeneralColumnMetadata score = new GeneralColumnMetadata("score");
        score.setType(DataTypeUtils.DOUBLE_TYPE);
        metadata.addColumn(score);
        return metadata;
    }
}

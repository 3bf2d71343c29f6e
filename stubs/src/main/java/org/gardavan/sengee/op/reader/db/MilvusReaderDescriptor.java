// Stand-in for the maker's MilvusReaderDescriptor: only the members this project calls.
package org.gardavan.sengee.op.reader.db;

import java.util.List;

import io.milvus.client.MilvusServiceClient;
import io.milvus.param.collection.FieldType;

import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.moql.MoqlException;
import org.gardavan.moql.querier.VectorQuery;
import org.gardavan.moql.querier.milvus.MilvusMetadata;

public abstract class MilvusReaderDescriptor {
    /**
     * The columns a query (see VectorQuery) selects, typed from the collection's schema, without
     * loading the collection. A column the collection lacks is refused.
     */
    public static ColumnSetMetadata getSqlColumnSetMetadataWithoutLoad(MilvusServiceClient client, String dbName,
            String sql) throws MoqlException {
        VectorQuery query = new VectorQuery(sql);
        List<FieldType> fields = MilvusMetadata.fields(client, dbName, query.collection);
        GeneralColumnSetMetadata metadata = new GeneralColumnSetMetadata(query.collection);
        for (FieldType field : fields) {
            if (query.columns.isEmpty() || query.columns.contains(field.getName())) {
                GeneralColumnMetadata column = new GeneralColumnMetadata(field.getName());
                column.setType(MilvusMetadata.toDataType(field.getDataType()));
                metadata.addColumn(column);
            }
        }
        for (String name : query.columns) {
            if (metadata.getColumnIndex(name) < 0) {
                throw new MoqlException(String.format("There is no field '%s' in '%s'!", name, query.collection));
            }
        }
        GeneralColumnSetMetadata ordered = new GeneralColumnSetMetadata(query.collection);
        for (String name : query.columns.isEmpty() ? MilvusMetadata.fieldNames(client, dbName, query.collection) : query.columns) {
            ordered.addColumn(metadata.getColumn(name));
        }
        return ordered;
    }
}

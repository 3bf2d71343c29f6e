// Stand-in for the maker's TcVectorQuerier: only the members this project calls.
package org.gardavan.moql.querier.tcvector;

import java.util.ArrayList;
import java.util.List;

import com.tencent.tcvectordb.client.VectorDBClient;
import com.tencent.tcvectordb.model.Collection;
import com.tencent.tcvectordb.model.DocField;
import com.tencent.tcvectordb.model.Document;
import com.tencent.tcvectordb.model.param.collection.IndexField;
import com.tencent.tcvectordb.model.param.dml.Filter;
import com.tencent.tcvectordb.model.param.dml.QueryParam;
import com.tencent.tcvectordb.model.param.dml.SearchByVectorParam;

import org.gardavan.moql.MoqlException;
import org.gardavan.moql.RecordSet;
import org.gardavan.moql.querier.VectorQuery;

/**
 * Runs a {@link VectorQuery} on a vector database collection named {@code database.collection}: with
 * a vector, a search for the LIMIT (default 10) nearest documents; else a query of the documents the
 * WHERE filter (the database's filter syntax) selects. The columns are document fields ("id",
 * "vector", "score" or a field's name); {@code *} selects the collection's indexed fields.
 */
public class TcVectorQuerier {
    protected final VectorDBClient client;

    public TcVectorQuerier(VectorDBClient client) {
        this.client = client;
    }

    public RecordSet query(String sql) throws MoqlException {
        VectorQuery query = new VectorQuery(sql);
        String[] names = query.collection.split("\\.");
        if (names.length != 2) {
            throw new MoqlException(String.format("The collection '%s' is not named as database.collection!", query.collection));
        }
        Collection collection = client.database(names[0]).collection(names[1]);
        List<String> columns = new ArrayList<String>(query.columns);
        if (columns.isEmpty()) {
            for (IndexField field : collection.getIndexes()) {
                columns.add(field.getFieldName());
            }
        }
        List<Document> documents;
        if (query.vector != null) {
            List<Double> vector = new ArrayList<Double>();
            for (Float f : query.vector) {
                vector.add(f.doubleValue());
            }
            SearchByVectorParam.Builder builder = SearchByVectorParam.newBuilder().addVector(vector)
                    .withLimit(query.limit < 0 ? 10 : query.limit).withRetrieveVector(columns.contains("vector"));
            if (query.filter != null) {
                builder.withFilter(new Filter(query.filter));
            }
            documents = collection.search(builder.build()).get(0);
        } else {
            QueryParam.Builder builder = QueryParam.newBuilder().withRetrieveVector(columns.contains("vector"))
                    .withLimit(query.limit < 0 ? 16384 : query.limit);
            if (query.filter != null) {
                builder.withFilter(new Filter(query.filter));
            }
            documents = collection.query(builder.build());
        }
        RecordSet recordSet = new RecordSet(columns.toArray(new String[0]));
        for (Document document : documents) {
            Object[] record = new Object[columns.size()];
            for (int i = 0; i < record.length; i++) {
                record[i] = value(document, columns.get(i));
            }
            recordSet.getRecords().add(record);
        }
        return recordSet;
    }

    protected static Object value(Document document, String column) {
        switch (column) {
            case "id": return document.getId();
            case "vector": return document.getVector();
            case "score": return document.getScore();
            default:
                if (document.getDocFields() != null) {
                    for (DocField field : document.getDocFields()) {
                        if (field.getName().equals(column)) {
                            return field.getValue();
                        }
                    }
                }
                return null;
        }
    }
}

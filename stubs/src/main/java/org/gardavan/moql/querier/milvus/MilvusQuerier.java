// Stand-in for the maker's MilvusQuerier: only the members this project calls.
package org.gardavan.moql.querier.milvus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.milvus.client.MilvusServiceClient;
import io.milvus.common.clientenum.ConsistencyLevelEnum;
import io.milvus.grpc.QueryResults;
import io.milvus.grpc.SearchResults;
import io.milvus.param.MetricType;
import io.milvus.param.R;
import io.milvus.param.dml.QueryParam;
import io.milvus.param.dml.SearchParam;
import io.milvus.response.QueryResultsWrapper;
import io.milvus.response.SearchResultsWrapper;

import org.gardavan.moql.MoqlException;
import org.gardavan.moql.RecordSet;
import org.gardavan.moql.querier.VectorQuery;

/**
 * Runs a {@link VectorQuery} on Milvus: with a vector, a search (L2) for the LIMIT (default 10) nearest
 * rows; else a query of the rows the WHERE expression (Milvus syntax) selects. {@code *} selects the
 * collection's fields.
 */
public class MilvusQuerier {
    protected final MilvusServiceClient client;

    public MilvusQuerier(MilvusServiceClient client) {
        this.client = client;
    }

    public RecordSet query(String sql) throws MoqlException {
        VectorQuery query = new VectorQuery(sql);
        List<String> columns = query.columns.isEmpty()
                ? MilvusMetadata.fieldNames(client, null, query.collection) : query.columns;
        RecordSet recordSet = new RecordSet(columns.toArray(new String[0]));
        if (query.vector != null) {
            SearchParam.Builder builder = SearchParam.newBuilder().withCollectionName(query.collection)
                    .withConsistencyLevel(ConsistencyLevelEnum.STRONG).withMetricType(MetricType.L2)
                    .withOutFields(columns).withVectorFieldName(query.vectorField)
                    .withVectors(Collections.singletonList(query.vector))
                    .withTopK(query.limit < 0 ? 10 : query.limit);
            if (query.filter != null) {
                builder.withExpr(query.filter);
            }
            SearchResults results = check(client.search(builder.build()));
            SearchResultsWrapper wrapper = new SearchResultsWrapper(results.getResults());
            List<List<?>> values = new ArrayList<List<?>>();
            for (String column : columns) {
                values.add(wrapper.getFieldData(column, 0));
            }
            addRecords(recordSet, values, wrapper.getIDScore(0).size());
        } else {
            QueryParam.Builder builder = QueryParam.newBuilder().withCollectionName(query.collection)
                    .withConsistencyLevel(ConsistencyLevelEnum.STRONG).withOutFields(columns)
                    .withExpr(query.filter == null ? "" : query.filter);
            if (query.limit >= 0) {
                builder.withLimit((long) query.limit);
            }
            QueryResultsWrapper wrapper = new QueryResultsWrapper(check(client.query(builder.build())));
            List<List<?>> values = new ArrayList<List<?>>();
            for (String column : columns) {
                values.add(wrapper.getFieldWrapper(column).getFieldData());
            }
            addRecords(recordSet, values, (int) wrapper.getRowCount());
        }
        return recordSet;
    }

    protected static void addRecords(RecordSet recordSet, List<List<?>> columnValues, int rows) {
        for (int r = 0; r < rows; r++) {
            Object[] record = new Object[columnValues.size()];
            for (int c = 0; c < record.length; c++) {
                record[c] = columnValues.get(c).get(r);
            }
            recordSet.getRecords().add(record);
        }
    }

    protected static <T> T check(R<T> response) throws MoqlException {
        if (response.getException() != null) {
            throw new MoqlException(response.getException().getMessage());
        }
        return response.getData();
    }
}

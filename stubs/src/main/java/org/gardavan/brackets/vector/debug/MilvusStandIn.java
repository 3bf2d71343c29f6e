// A stand-in for a Milvus server (not the maker's code): the gRPC calls the Milvus operators make.
package org.gardavan.brackets.vector.debug;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.protobuf.ByteString;

import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;
import io.milvus.grpc.BoolArray;
import io.milvus.grpc.CollectionSchema;
import io.milvus.grpc.ConnectRequest;
import io.milvus.grpc.ConnectResponse;
import io.milvus.grpc.DataType;
import io.milvus.grpc.DeleteRequest;
import io.milvus.grpc.DescribeCollectionRequest;
import io.milvus.grpc.DescribeCollectionResponse;
import io.milvus.grpc.DoubleArray;
import io.milvus.grpc.ErrorCode;
import io.milvus.grpc.FieldData;
import io.milvus.grpc.FieldSchema;
import io.milvus.grpc.FloatArray;
import io.milvus.grpc.FlushRequest;
import io.milvus.grpc.FlushResponse;
import io.milvus.grpc.GetFlushStateRequest;
import io.milvus.grpc.GetFlushStateResponse;
import io.milvus.grpc.GetLoadStateRequest;
import io.milvus.grpc.GetLoadStateResponse;
import io.milvus.grpc.GetLoadingProgressRequest;
import io.milvus.grpc.GetLoadingProgressResponse;
import io.milvus.grpc.IDs;
import io.milvus.grpc.InsertRequest;
import io.milvus.grpc.IntArray;
import io.milvus.grpc.KeyValuePair;
import io.milvus.grpc.LoadCollectionRequest;
import io.milvus.grpc.LoadState;
import io.milvus.grpc.LongArray;
import io.milvus.grpc.MilvusServiceGrpc;
import io.milvus.grpc.MutationResult;
import io.milvus.grpc.PlaceholderGroup;
import io.milvus.grpc.QueryRequest;
import io.milvus.grpc.QueryResults;
import io.milvus.grpc.ReleaseCollectionRequest;
import io.milvus.grpc.ScalarField;
import io.milvus.grpc.SearchRequest;
import io.milvus.grpc.SearchResultData;
import io.milvus.grpc.SearchResults;
import io.milvus.grpc.ShowCollectionsRequest;
import io.milvus.grpc.ShowCollectionsResponse;
import io.milvus.grpc.Status;
import io.milvus.grpc.StringArray;
import io.milvus.grpc.VectorField;
import io.milvus.response.FieldDataWrapper;

/**
 * Keeps collections in memory and serves the calls of the Milvus SDK that the Milvus operators make:
 * connect, describe, load/release (always loaded), insert, flush, query and delete (by an expression,
 * see RowFilter) and search (the nearest rows by L2, IP or COSINE, computed from the stored vectors).
 * Collections are made at the start from specs {@code name=field:Type[:dim][:pk],...}, such as
 * {@code items=id:Int64:pk,category:Int64,title:VarChar,vec:FloatVector:4}.
 *
 * <pre>java -cp "target/classes:target/lib/*" org.gardavan.brackets.vector.debug.MilvusStandIn 19530 SPEC...</pre>
 */
public class MilvusStandIn extends MilvusServiceGrpc.MilvusServiceImplBase {
    protected static class Coll {
        CollectionSchema schema;
        long id;
        long nextId = 1;
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
    }

    protected final Map<String, Coll> collections = new ConcurrentHashMap<String, Coll>();
    protected Server server;

    public static void main(String[] args) throws Exception {
        MilvusStandIn standIn = new MilvusStandIn();
        for (int i = 1; i < args.length; i++) {
            standIn.createCollection(args[i]);
        }
        standIn.start(Integer.parseInt(args[0]));
        System.out.println("Milvus stand-in listening on 127.0.0.1:" + args[0]);
        standIn.server.awaitTermination();
    }

    public MilvusStandIn start(int port) throws Exception {
        server = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", port)).addService(this).build().start();
        return this;
    }

    public void stop() {
        server.shutdownNow();
    }

    /** Makes (or empties) a collection from a spec {@code name=field:Type[:dim][:pk],...}. */
    public void createCollection(String spec) {
        String[] nameAndFields = spec.split("=", 2);
        CollectionSchema.Builder schema = CollectionSchema.newBuilder().setName(nameAndFields[0]);
        long fieldId = 100;
        for (String field : nameAndFields[1].split(",")) {
            String[] parts = field.split(":");
            FieldSchema.Builder f = FieldSchema.newBuilder().setName(parts[0]).setFieldID(fieldId++)
                    .setDataType(DataType.valueOf(parts[1]));
            for (int i = 2; i < parts.length; i++) {
                if (parts[i].equals("pk")) {
                    f.setIsPrimaryKey(true);
                } else {
                    f.addTypeParams(KeyValuePair.newBuilder().setKey("dim").setValue(parts[i]));
                }
            }
            if (f.getDataType() == DataType.VarChar) {
                f.addTypeParams(KeyValuePair.newBuilder().setKey("max_length").setValue("65535"));
            }
            schema.addFields(f);
        }
        Coll coll = new Coll();
        coll.schema = schema.build();
        coll.id = 1000 + collections.size();
        collections.put(nameAndFields[0], coll);
    }

    protected static Status ok() {
        return Status.newBuilder().setErrorCode(ErrorCode.Success).setCode(0).build();
    }

    protected static Status error(String message) {
        return Status.newBuilder().setErrorCode(ErrorCode.UnexpectedError).setCode(65535).setReason(message).build();
    }

    protected static <T> void reply(StreamObserver<T> observer, T value) {
        observer.onNext(value);
        observer.onCompleted();
    }

    /** The collection, or null after replying an error built by the factory. */
    protected <T> Coll find(String name, StreamObserver<T> observer, java.util.function.Function<Status, T> onError) {
        Coll coll = collections.get(name);
        if (coll == null) {
            reply(observer, onError.apply(Status.newBuilder().setErrorCode(ErrorCode.CollectionNotExists).setCode(100)
                    .setReason(String.format("collection not found[collection=%s]", name)).build()));
        }
        return coll;
    }

    @Override
    public void connect(ConnectRequest request, StreamObserver<ConnectResponse> observer) {
        reply(observer, ConnectResponse.newBuilder().setStatus(ok()).setIdentifier(1).build());
    }

    @Override
    public void describeCollection(DescribeCollectionRequest request, StreamObserver<DescribeCollectionResponse> observer) {
        Coll coll = find(request.getCollectionName(), observer, s -> DescribeCollectionResponse.newBuilder().setStatus(s).build());
        if (coll != null) {
            reply(observer, DescribeCollectionResponse.newBuilder().setStatus(ok()).setSchema(coll.schema)
                    .setCollectionID(coll.id).setCollectionName(request.getCollectionName()).setShardsNum(1).build());
        }
    }

    @Override
    public void loadCollection(LoadCollectionRequest request, StreamObserver<Status> observer) {
        // Loading succeeds even when the vector field has no index, unlike Milvus, which refuses
        // to load a collection whose vector field has no index.
        if (find(request.getCollectionName(), observer, s -> s) != null) {
            reply(observer, ok());
        }
    }

    @Override
    public void showCollections(ShowCollectionsRequest request, StreamObserver<ShowCollectionsResponse> observer) {
        ShowCollectionsResponse.Builder response = ShowCollectionsResponse.newBuilder().setStatus(ok());
        for (Map.Entry<String, Coll> entry : collections.entrySet()) {
            if (request.getCollectionNamesCount() == 0 || request.getCollectionNamesList().contains(entry.getKey())) {
                response.addCollectionNames(entry.getKey()).addCollectionIds(entry.getValue().id)
                        .addInMemoryPercentages(100).addQueryServiceAvailable(true);
            }
        }
        reply(observer, response.build());
    }

    @Override
    public void releaseCollection(ReleaseCollectionRequest request, StreamObserver<Status> observer) {
        // Replies success for any name, even an unknown collection, and leaves the rows
        // searchable. In Milvus, a released collection must be loaded again before search or query
        // work on it.
        reply(observer, ok());
    }

    @Override
    public void getLoadingProgress(GetLoadingProgressRequest request, StreamObserver<GetLoadingProgressResponse> observer) {
        reply(observer, GetLoadingProgressResponse.newBuilder().setStatus(ok()).setProgress(100).setRefreshProgress(100).build());
    }

    @Override
    public void getLoadState(GetLoadStateRequest request, StreamObserver<GetLoadStateResponse> observer) {
        // Reports every collection as loaded, even after a release, unlike Milvus, which reports
        // the actual state, such as not loaded after a release.
        reply(observer, GetLoadStateResponse.newBuilder().setStatus(ok()).setState(LoadState.LoadStateLoaded).build());
    }

    @Override
    public void flush(FlushRequest request, StreamObserver<FlushResponse> observer) {
        reply(observer, FlushResponse.newBuilder().setStatus(ok()).build());
    }

    @Override
    public void getFlushState(GetFlushStateRequest request, StreamObserver<GetFlushStateResponse> observer) {
        reply(observer, GetFlushStateResponse.newBuilder().setStatus(ok()).setFlushed(true).build());
    }

    @Override
    public void insert(InsertRequest request, StreamObserver<MutationResult> observer) {
        Coll coll = find(request.getCollectionName(), observer, s -> MutationResult.newBuilder().setStatus(s).build());
        if (coll == null) {
            return;
        }
        int n = request.getNumRows();
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < n; i++) {
            rows.add(new LinkedHashMap<String, Object>());
        }
        for (FieldData data : request.getFieldsDataList()) {
            List<?> values = new FieldDataWrapper(data).getFieldData();
            for (int i = 0; i < n; i++) {
                rows.get(i).put(data.getFieldName(), values.get(i));
            }
        }
        FieldSchema pk = primaryKey(coll);
        IDs.Builder ids = IDs.newBuilder();
        synchronized (coll) {
            for (Map<String, Object> row : rows) {
                // A row without a primary key gets the next counter value, as if the key were
                // generated. The schemas made here never set autoID, and Milvus refuses an insert
                // that lacks the primary key field unless autoID is on.
                if (row.get(pk.getName()) == null) {
                    row.put(pk.getName(), coll.nextId++);
                }
                Object id = row.get(pk.getName());
                // A stored row with the same key is dropped first, so insert acts as an upsert
                // here. Milvus insert keeps both rows when the primary key repeats.
                coll.rows.removeIf(r -> id.equals(r.get(pk.getName())));
                coll.rows.add(row);
                if (id instanceof Long) {
                    ids.getIntIdBuilder().addData((Long) id);
                } else {
                    ids.getStrIdBuilder().addData(String.valueOf(id));
                }
            }
        }
        reply(observer, MutationResult.newBuilder().setStatus(ok()).setIDs(ids).setInsertCnt(n).build());
    }

    @Override
    public void delete(DeleteRequest request, StreamObserver<MutationResult> observer) {
        Coll coll = find(request.getCollectionName(), observer, s -> MutationResult.newBuilder().setStatus(s).build());
        if (coll == null) {
            return;
        }
        try {
            RowFilter filter = new RowFilter(request.getExpr());
            int deleted = 0;
            synchronized (coll) {
                for (Iterator<Map<String, Object>> it = coll.rows.iterator(); it.hasNext();) {
                    if (filter.matches(it.next())) {
                        it.remove();
                        deleted++;
                    }
                }
            }
            reply(observer, MutationResult.newBuilder().setStatus(ok()).setDeleteCnt(deleted).build());
        } catch (IllegalArgumentException e) {
            reply(observer, MutationResult.newBuilder().setStatus(error(e.getMessage())).build());
        }
    }

    @Override
    public void query(QueryRequest request, StreamObserver<QueryResults> observer) {
        Coll coll = find(request.getCollectionName(), observer, s -> QueryResults.newBuilder().setStatus(s).build());
        if (coll == null) {
            return;
        }
        try {
            // Only limit is read from the query params. An offset there is ignored, unlike Milvus,
            // which skips that many matching rows before the limit applies.
            long limit = Long.parseLong(param(request.getQueryParamsList(), "limit", "-1"));
            RowFilter filter = new RowFilter(request.getExpr());
            List<Map<String, Object>> selected = new ArrayList<Map<String, Object>>();
            synchronized (coll) {
                for (Map<String, Object> row : coll.rows) {
                    if ((limit < 0 || selected.size() < limit) && filter.matches(row)) {
                        selected.add(row);
                    }
                }
            }
            QueryResults.Builder results = QueryResults.newBuilder().setStatus(ok()).setCollectionName(request.getCollectionName());
            for (FieldSchema field : outputFields(coll, request.getOutputFieldsList())) {
                results.addFieldsData(fieldData(field, selected)).addOutputFields(field.getName());
            }
            reply(observer, results.build());
        } catch (IllegalArgumentException e) {
            reply(observer, QueryResults.newBuilder().setStatus(error(e.getMessage())).build());
        }
    }

    @Override
    public void search(SearchRequest request, StreamObserver<SearchResults> observer) {
        Coll coll = find(request.getCollectionName(), observer, s -> SearchResults.newBuilder().setStatus(s).build());
        if (coll == null) {
            return;
        }
        try {
            List<KeyValuePair> params = request.getSearchParamsList();
            // Only anns_field, topk and metric_type are read from the search params. An offset is
            // ignored, unlike Milvus, which skips that many nearest hits for each query vector.
            String field = param(params, "anns_field", null);
            int topK = Integer.parseInt(param(params, "topk", "10"));
            String metric = param(params, "metric_type", "L2");
            RowFilter filter = new RowFilter(request.getDsl());
            SearchResultData.Builder data = SearchResultData.newBuilder().setTopK(topK);
            List<Map<String, Object>> hits = new ArrayList<Map<String, Object>>();
            List<Float> scores = new ArrayList<Float>();
            FieldSchema pk = primaryKey(coll);
            for (ByteString value : PlaceholderGroup.parseFrom(request.getPlaceholderGroup()).getPlaceholders(0).getValuesList()) {
                float[] target = new float[value.size() / 4];
                value.asReadOnlyByteBuffer().order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(target);
                List<Map<String, Object>> candidates = new ArrayList<Map<String, Object>>();
                synchronized (coll) {
                    for (Map<String, Object> row : coll.rows) {
                        if (filter.matches(row) && row.get(field) instanceof List) {
                            candidates.add(row);
                        }
                    }
                }
                Comparator<Map<String, Object>> byScore = Comparator.comparingDouble(r -> score(metric, target, (List<?>) r.get(field)));
                Collections.sort(candidates, metric.equals("L2") ? byScore : byScore.reversed());
                List<Map<String, Object>> top = candidates.subList(0, Math.min(topK, candidates.size()));
                for (Map<String, Object> row : top) {
                    scores.add((float) score(metric, target, (List<?>) row.get(field)));
                }
                hits.addAll(top);
                data.addTopks(top.size());
            }
            data.setNumQueries(data.getTopksCount()).addAllScores(scores);
            data.setIds(fieldData(pk, hits).getScalars().hasLongData()
                    ? IDs.newBuilder().setIntId(fieldData(pk, hits).getScalars().getLongData()).build()
                    : IDs.newBuilder().setStrId(fieldData(pk, hits).getScalars().getStringData()).build());
            for (FieldSchema f : outputFields(coll, request.getOutputFieldsList())) {
                data.addFieldsData(fieldData(f, hits)).addOutputFields(f.getName());
            }
            reply(observer, SearchResults.newBuilder().setStatus(ok()).setResults(data).setCollectionName(request.getCollectionName()).build());
        } catch (Exception e) {
            reply(observer, SearchResults.newBuilder().setStatus(error(String.valueOf(e.getMessage()))).build());
        }
    }

    protected static double score(String metric, float[] target, List<?> vector) {
        double dot = 0, l2 = 0, a = 0, b = 0;
        for (int i = 0; i < target.length && i < vector.size(); i++) {
            double v = ((Number) vector.get(i)).doubleValue();
            dot += target[i] * v;
            l2 += (target[i] - v) * (target[i] - v);
            a += target[i] * target[i];
            b += v * v;
        }
        return metric.equals("IP") ? dot : metric.equals("COSINE") ? dot / Math.sqrt(a * b) : l2;
    }

    protected static String param(List<KeyValuePair> params, String key, String defaultValue) {
        for (KeyValuePair p : params) {
            if (p.getKey().equals(key)) {
                return p.getValue();
            }
        }
        return defaultValue;
    }

    protected static FieldSchema primaryKey(Coll coll) {
        for (FieldSchema field : coll.schema.getFieldsList()) {
            if (field.getIsPrimaryKey()) {
                return field;
            }
        }
        return coll.schema.getFields(0);
    }

    /** The named fields (all when none is named), the primary key always among them; an unknown name is refused. */
    protected static List<FieldSchema> outputFields(Coll coll, List<String> names) {
        List<FieldSchema> fields = new ArrayList<FieldSchema>();
        for (FieldSchema field : coll.schema.getFieldsList()) {
            if (names.isEmpty() || names.contains(field.getName()) || field.getIsPrimaryKey()) {
                fields.add(field);
            }
        }
        for (String name : names) {
            if (fields.stream().noneMatch(f -> f.getName().equals(name))) {
                throw new IllegalArgumentException(String.format("field %s not exist", name));
            }
        }
        return fields;
    }

    /** The values of a field in the rows, as the column of a result. */
    protected static FieldData fieldData(FieldSchema field, List<Map<String, Object>> rows) {
        FieldData.Builder data = FieldData.newBuilder().setFieldName(field.getName()).setFieldId(field.getFieldID())
                .setType(field.getDataType());
        ScalarField.Builder scalars = ScalarField.newBuilder();
        switch (field.getDataType()) {
            case FloatVector:
                FloatArray.Builder floats = FloatArray.newBuilder();
                int dim = 0;
                for (Map<String, Object> row : rows) {
                    for (Object f : (List<?>) row.get(field.getName())) {
                        floats.addData(((Number) f).floatValue());
                    }
                    dim = ((List<?>) row.get(field.getName())).size();
                }
                for (KeyValuePair p : field.getTypeParamsList()) {
                    dim = p.getKey().equals("dim") ? Integer.parseInt(p.getValue()) : dim;
                }
                return data.setVectors(VectorField.newBuilder().setDim(dim).setFloatVector(floats)).build();
            case Int64:
                LongArray.Builder longs = LongArray.newBuilder();
                rows.forEach(r -> longs.addData(((Number) r.get(field.getName())).longValue()));
                return data.setScalars(scalars.setLongData(longs)).build();
            case Int8: case Int16: case Int32:
                IntArray.Builder ints = IntArray.newBuilder();
                rows.forEach(r -> ints.addData(((Number) r.get(field.getName())).intValue()));
                return data.setScalars(scalars.setIntData(ints)).build();
            case Float:
                FloatArray.Builder fs = FloatArray.newBuilder();
                rows.forEach(r -> fs.addData(((Number) r.get(field.getName())).floatValue()));
                return data.setScalars(scalars.setFloatData(fs)).build();
            case Double:
                DoubleArray.Builder ds = DoubleArray.newBuilder();
                rows.forEach(r -> ds.addData(((Number) r.get(field.getName())).doubleValue()));
                return data.setScalars(scalars.setDoubleData(ds)).build();
            case Bool:
                BoolArray.Builder bs = BoolArray.newBuilder();
                rows.forEach(r -> bs.addData((Boolean) r.get(field.getName())));
                return data.setScalars(scalars.setBoolData(bs)).build();
            default:
                StringArray.Builder ss = StringArray.newBuilder();
                rows.forEach(r -> ss.addData(String.valueOf(r.get(field.getName()))));
                return data.setScalars(scalars.setStringData(ss)).build();
        }
    }
}

/*
 * Deletes rows from a Milvus collection, one condition map at a time, by turning each map into a
 * delete expression. presetAttributes reads the database, collection, column mappings and optional
 * partition expression, and operatorInitialize then opens the client, so that order must hold.
 * clearDataByConditionMap describes the collection to find its primary key and vector fields. It
 * deletes straight by primary key when the map holds one. Otherwise it loads the collection and
 * runs a vector search or a scalar query through searchExpr or queryExpr to collect matching keys,
 * releases the collection, and deletes by those keys. The client is closed in operatorDestroy.
 */
package org.gardavan.oyez.op.actx.db;

import io.milvus.client.MilvusServiceClient;
import io.milvus.common.clientenum.ConsistencyLevelEnum;
import io.milvus.grpc.DataType;
import io.milvus.grpc.DescribeCollectionResponse;
import io.milvus.grpc.FieldData;
import io.milvus.grpc.IDs;
import io.milvus.grpc.LongArray;
import io.milvus.grpc.MutationResult;
import io.milvus.grpc.QueryResults;
import io.milvus.grpc.SearchResultData;
import io.milvus.grpc.SearchResults;
import io.milvus.grpc.StringArray;
import io.milvus.param.ConnectParam;
import io.milvus.param.MetricType;
import io.milvus.param.R;
import io.milvus.param.collection.DescribeCollectionParam;
import io.milvus.param.collection.FieldType;
import io.milvus.param.collection.LoadCollectionParam;
import io.milvus.param.collection.ReleaseCollectionParam;
import io.milvus.param.dml.DeleteParam;
import io.milvus.param.dml.QueryParam;
import io.milvus.param.dml.SearchParam;
import io.milvus.response.DescCollResponseWrapper;
import io.milvus.response.FieldDataWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.brackets.db.BracketDBConnectionSettings;
import org.gardavan.brackets.util.DBConfigurationUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.moql.MoqlException;
import org.gardavan.moql.Operand;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.action.db.AbstractDBDataCleaner;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.datax.mapper.OutputColumnMappingEntry;
import org.gardavan.sengee.datax.mapper.OutputColumnsMapper;
import org.gardavan.sengee.datax.util.ExpressionFactory;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.io.IOType;
import org.gardavan.sengee.io.MediaType;
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.gardavan.sengee.op.util.MoqlExceptionHelper;
import org.gardavan.sengee.op.util.OperatorsI18nMessageResource;
import org.gardavan.sengee.op.writer.db.MilvusDataTypeConvertor;
import org.gardavan.sengee.opa.SettingServiceParameter;
import org.gardavan.sengee.service.SettingsService;
import org.gardavan.sengee.util.OpParameterHelper;
import org.gardavan.wangee.job.RunningState;

/**
 * Deletes data from a Milvus collection.
 */
@OpDefiner(name = "MilvusDataCleaner", type = "Output",
        version = "1.0", portrait = "", computionFramework = "oyez", replica = -1,
        inputPorts = {
                @Port(name = "dataIn", flowDataType = "/", option = true),
        }, outputPorts = {}, parameters = "", compoxes = {})
public class MilvusDataCleaner extends AbstractDBDataCleaner {
    // Wraps the service id used to look up the connection settings; set in presetAttributes and
    // read by getConnectionParameters.
    protected SettingServiceParameter settingServiceParameter;
    protected SettingsService settingsService;
    // Shared Milvus connection; null until initializeClient runs and again after operatorDestroy
    // closes it.
    protected MilvusServiceClient milvusClient;
    protected String dbType;
    protected String collection;
    protected String dbName;
    // Filled in operatorInitialize with the names of the output column mapping entries, in mapping
    // order.
    protected List<String> collectionNames = new LinkedList<>();
    // Built only when the partitionName parameter is non-empty; stays null otherwise.
    protected Operand partitionOperand;
    protected OutputColumnsMapper<DataType> outputColumnsMapper;
    // Passed to the IO report in finishOperate as the row count.
    protected int insertedCount = 0;

    public MilvusDataCleaner(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void clearDataByConditionMap(Map<String, Object> map) {
        String primaryKeyColumn = "";
        String vectorColumn = "";
        // Schema is read on every call, so each condition map sees the collection's current
        // primary key and vector field names.
        R<DescribeCollectionResponse> respDescribeCollection = milvusClient.describeCollection(
                DescribeCollectionParam.newBuilder()
                        .withDatabaseName(dbName)
                        .withCollectionName(collection)
                        .build());
        if (respDescribeCollection.getException() != null) {
            throw new OperationRuntimeException(respDescribeCollection.getException());
        }
        DescCollResponseWrapper wrapperDescribeCollection = new DescCollResponseWrapper(respDescribeCollection.getData());
        List<FieldType> fields = wrapperDescribeCollection.getFields();
        // If several fields are primary keys or vector fields, the last one in schema order is kept.
        for (FieldType fieldType : fields) {
            if (fieldType.isPrimaryKey()) {
                primaryKeyColumn = fieldType.getName();
            }
            if (fieldType.getDataType() == DataType.FloatVector
                    || fieldType.getDataType() == DataType.BinaryVector) {
                vectorColumn = fieldType.getName();
            }
        }

        String expr;
        // A primary key in the map skips the load, search and release steps entirely; e.g. {id: 5}
        // gives id = 5, and {id: "a"} gives id = "a".
        if (map.get(primaryKeyColumn) != null) {
            expr = String.format("%s = %s", primaryKeyColumn, toExprLiteral(map.get(primaryKeyColumn)));
        } else {
            // Search and query below run against a loaded collection, so it is loaded first and
            // released in the finally block even when the search or query throws.
            milvusClient.loadCollection(
                    LoadCollectionParam.newBuilder()
                            .withDatabaseName(dbName)
                            .withCollectionName(collection)
                            .build());
            try {
                // 根据是否有vectorColumn字段进行搜索
                if (map.get(vectorColumn) != null) {
                    expr = searchExpr(primaryKeyColumn, vectorColumn, map);
                } else {
                    expr = queryExpr(primaryKeyColumn, map);
                }
            } finally {
                milvusClient.releaseCollection(
                        ReleaseCollectionParam.newBuilder()
                                .withDatabaseName(dbName)
                                .withCollectionName(collection)
                                .build());
            }
        }
        // Whichever branch ran, the delete always goes through an expression on the primary key
        // or, from the direct branch, on the key's value.
        DeleteParam param = DeleteParam.newBuilder()
                .withDatabaseName(dbName)
                .withCollectionName(collection)
                .withExpr(expr)
                .build();
        // A failed delete surfaces as OperationRuntimeException; a successful one is not inspected
        // further.
        R<MutationResult> response = milvusClient.delete(param);
        if (response.getException() != null) {
            throw new OperationRuntimeException(response.getException());
        }
    }

    // Finds the primary keys of up to 10 nearest neighbours, by L2 distance, of the vector given
    // in the map, optionally filtered by the map's other entries, and returns them as an in-list
    // expression.
    protected String searchExpr(String primaryKeyColumn , String vectorColumn, Map<String, Object> map) {
        SearchParam.Builder builder = SearchParam.newBuilder();
        builder.withDatabaseName(dbName);
        builder.withCollectionName(collection);
        // Strong consistency makes the search see writes made just before this delete.
        builder.withConsistencyLevel(ConsistencyLevelEnum.STRONG);
        builder.withMetricType(MetricType.L2);
        builder.addOutField(primaryKeyColumn);

        List<String> exprs = new ArrayList<>();
        for (Map.Entry<String, Object> entry : map.entrySet())
        {
            if (entry.getKey().equals(vectorColumn))
            {
                // The map value is passed as the list of query vectors; each non-vector entry
                // becomes an equality filter instead.
                builder.withTopK(10).withVectors((List)entry.getValue());
            }
            else
            {
                String expr = String.format("%s = %s", entry.getKey(), toExprLiteral(entry.getValue()));
                exprs.add(expr);
            }
        }
        if (!exprs.isEmpty()) {
            // Filters are combined with &&, e.g. {tag: "x", n: 2} plus a vector gives tag = "x" &&
            // n = 2.
            builder.withExpr(String.join(" && ", exprs));
        }
        builder.withVectorFieldName(vectorColumn);
        // nprobe sets how many index clusters the search scans; offset 0 starts at the first hit.
        builder.withParams("{\"nprobe\":16, \"offset\":0}");

        SearchParam searchParam = builder.build();

        R<SearchResults> respSearch = milvusClient.search(searchParam);
        if (respSearch.getException() != null) {
            throw new OperationRuntimeException(respSearch.getException());
        }

        SearchResultData searchResultData = respSearch.getData().getResults();
        Iterator iterator = getIdIterator(searchResultData.getIds());
        List<Object> ids = new ArrayList<>();
        while (iterator.hasNext()) {
            ids.add(iterator.next());
        }
        // Example with a primary key named id: hits 3 and 7 give id in [3,7], string ids a and b
        // give id in ["a","b"], and no hits give id in [].
        return String.format("%s in [%s]", primaryKeyColumn, toExprLiteral(ids));
    }

    // Renders a value as a literal for a Milvus boolean expression. Numbers and booleans are
    // written bare, e.g. 3 or true. A collection is written as its items joined by commas with no
    // brackets, so callers add the brackets; nested collections are flattened the same way.
    // Anything else becomes a quoted string with backslashes and double quotes escaped, e.g. he
    // said "hi" becomes "he said \"hi\"". A null value goes through String.valueOf and becomes the
    // quoted text "null".
    private static String toExprLiteral(Object value) {
        if (value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        if (value instanceof Collection) {
            StringBuilder sb = new StringBuilder();
            for (Object item : (Collection<?>) value) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(toExprLiteral(item));
            }
            return sb.toString();
        }
        String text = String.valueOf(value);
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    // Search results carry either integer or string keys; the iterator yields Long values for the
    // first case and String values for the second.
    protected Iterator getIdIterator(IDs ids) {
        if (ids.hasIntId()) {
            LongArray longArray = ids.getIntId();
            return longArray.getDataList().iterator();
        } else {
            StringArray stringArray = ids.getStrId();
            return stringArray.getDataList().iterator();
        }
    }

    // Fetches the primary keys of all rows matching every map entry and returns them as an in-list
    // expression for the delete.
    protected String queryExpr(String primaryKeyColumn , Map<String,Object> map) {
        QueryParam.Builder builder = QueryParam.newBuilder();
        builder.withDatabaseName(dbName);
        builder.withCollectionName(collection);
        builder.addOutField(primaryKeyColumn);
        // Eventual consistency is used here, unlike the strong level in searchExpr.
        builder.withConsistencyLevel(ConsistencyLevelEnum.EVENTUALLY);
        List<String> exprs = new ArrayList<>();
        for (Map.Entry<String, Object> entry : map.entrySet())
        {
            // Each entry becomes an in test, so a scalar value gives a one-item list, e.g. name in
            // ["x"], while a collection value gives name in ["x","y"].
            String expr = String.format("%s in [%s]", entry.getKey(), toExprLiteral(entry.getValue()));
            exprs.add(expr);
        }
        if (!exprs.isEmpty()) {
            builder.withExpr(String.join(" && ", exprs));
        }
        R<QueryResults> response = milvusClient.query(builder.build());
        if (response.getException() != null) {
            throw new OperationRuntimeException(response.getException());
        }
        QueryResults queryResults = response.getData();
        List<Object> ids = new ArrayList<>();
        List<FieldData> fieldsDataList = queryResults.getFieldsDataList();
        for (FieldData fieldData : fieldsDataList) {
            // Only the primary key column is kept from the returned field data; other columns are
            // ignored.
            if (fieldData.getFieldName().equals(primaryKeyColumn)) {
                ids.addAll(new FieldDataWrapper(fieldData).getFieldData());
            }
        }
        // An empty result gives an empty list, e.g. id in [].
        return String.format("%s in [%s]", primaryKeyColumn, toExprLiteral(ids));
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        // The setting service group parameter is required, and checkAndGetParameter is used to
        // fetch it.
        GroupParameter dataSourceParameter = parameters.checkAndGetParameter(
                SengeeOperatorConstants.PARAM_SETTING_SERVICE);
        settingServiceParameter = new SettingServiceParameter(dataSourceParameter);
        settingsService = (SettingsService) getEngineContext().lookupService(SettingsService.class);
        dbName = parameters.getParameterValue("catalogName", "");
        collection = parameters.getParameterValue("tableName", "");
        GroupParameter columnMappings = parameters.getParameter("colMappings");
        try {
            // Both the column mapper and the partition expression can raise MoqlException; the
            // offending operand is pulled from the message and reported with this operator's
            // alias.
            outputColumnsMapper = new OutputColumnsMapper<DataType>(columnMappings, new MilvusDataTypeConvertor());
            String partition = parameters.getParameterValue("partitionName", "");
            if (!partition.isEmpty()) {
                partitionOperand = ExpressionFactory.createExpression(partition);
            }
        } catch (MoqlException e) {
            String operand = MoqlExceptionHelper.extractOperand(e.getMessage());
            throw new OperationRuntimeException((OperatorsI18nMessageResource.format("01001100.msg", alias, operand)));
        }
    }

    @Override
    protected void operatorInitialize() {
        //initializing Milvus client
        initializeClient();

        //initializing field name list
        List<OutputColumnMappingEntry<DataType>> outputColumnMappingEntries = outputColumnsMapper.getColumnMappingEntries();
        for (OutputColumnMappingEntry<DataType> outputColumnMappingEntry : outputColumnMappingEntries) {
            collectionNames.add(outputColumnMappingEntry.getName());
        }
    }

    // Synchronized and guarded by the null check, so repeated calls reuse one client. An empty
    // account name connects without credentials; otherwise the account and password are sent as
    // authorization.
    protected synchronized void initializeClient() {
        if (milvusClient!=null) return;
        GroupParameter groupParameter = getConnectionParameters();
        BracketDBConnectionSettings connectionSettings = DBConfigurationUtils.readConnectionSettings(
                groupParameter.getParameter("connectionSettings"), (AuthSettingsService) getEngineContext().lookupService(AuthSettingsService.class));
        if (StringUtils.isEmpty(connectionSettings.getAccountName())) {
            milvusClient = new MilvusServiceClient(
                    ConnectParam.newBuilder()
                            .withHost(connectionSettings.getAddress())
                            .withPort(connectionSettings.getPort())
                            .build());
        } else {
            milvusClient = new MilvusServiceClient(
                    ConnectParam.newBuilder()
                            .withHost(connectionSettings.getAddress())
                            .withPort(connectionSettings.getPort())
                            .withAuthorization(connectionSettings.getAccountName(),
                                    connectionSettings.getPassword())
                            .build());
        }
    }

    // Strips the tab parameter from the settings group before the connection settings are read
    // from it.
    protected GroupParameter getConnectionParameters() {
        GroupParameter groupParameter = this.settingsService.getSettings(
                settingServiceParameter.getServiceId());
        OpParameterHelper.stripOffTabParameter(groupParameter);
        return groupParameter;
    }

    @Override
    protected void operatorDestroy() {
        // Nulling the field after close lets a later initializeClient call open a new connection.
        if (milvusClient != null) {
            milvusClient.close();
            milvusClient = null;
        }
    }

    @Override
    protected void finishOperate(RunningState state, String failMessage) {
        // Reports this operator's output as a table identified by database/collection.
        reportIOAction((String)null, IOType.OUTPUT, MediaType.TABLE, dbType,
                String.format("%s/%s", dbName, collection), (ColumnSetMetadata) null, insertedCount, -1L);
        super.finishOperate(state, failMessage);
    }
}

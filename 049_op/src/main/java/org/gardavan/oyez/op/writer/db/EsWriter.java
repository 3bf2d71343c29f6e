package org.gardavan.oyez.op.writer.db;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.gardavan.brackets.db.BracketDBConnectionSettings;
import org.gardavan.brackets.elasticsearch.BracketEsConnectionFactory;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.datax.util.sd.ColumnSetMetadataUtils;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.moql.MoqlException;
import org.gardavan.moql.Operand;
import org.gardavan.oyez.op.BaseOutputOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.datax.mapper.OutputColumnMappingEntry;
import org.gardavan.sengee.datax.mapper.OutputColumnsMapper;
import org.gardavan.sengee.datax.util.ExpressionFactory;
import org.gardavan.sengee.exception.OperationInterruptionException;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.io.IOType;
import org.gardavan.sengee.io.MediaType;
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.gardavan.sengee.op.util.MoqlExceptionHelper;
import org.gardavan.sengee.op.util.OperatorsI18nMessageResource;
import org.gardavan.sengee.op.utils.EsUtils;
import org.gardavan.sengee.op.writer.db.EsDataTypeConvertor;
import org.gardavan.sengee.opa.SettingServiceParameter;
import org.gardavan.sengee.service.SettingsService;
import org.gardavan.wangee.job.RunningState;
import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.TimeValue;

@OpDefiner(name = "EsWriter", type = "Output", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1,
        inputPorts =
        {@Port(name = "connIn", flowDataType = "/res/rdbconn/elasticsearch", option = true), @Port(name = "ctxIn", flowDataType = "/", option = true)},
        outputPorts = {}, parameters = "", compoxes = {})
public class EsWriter extends BaseOutputOperator {
    protected SettingServiceParameter settingServiceParameter;

    protected SettingsService settingsService;

    protected AuthSettingsService authSettingsService;

    protected String indexName;

    protected String dbType;

    protected OutputColumnsMapper<String> outputColumnsMapper;

    protected RestHighLevelClient client;

    // When true, documents get Elasticsearch-generated ids. When false, the id comes from the
    // dataId expression and each row becomes an upsert.
    protected boolean autoId = true;

    protected String dataId;

    protected String dataColumn;

    protected int dataColumnIndex;

    protected Operand idOperand;

    public boolean bind = false;

    public boolean mapping = true;

    // Accumulates across batches and counts only documents from fully successful bulks;
    // finishOperate reports it.
    int insertedCount = 0;

    // Reset after every bulk, so only the first document of each batch is logged.
    int count = 0;

    protected WriteRequest.RefreshPolicy refreshPolicy;


    public EsWriter(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void operatorInitialize() {
        settingsService = getEngineContext().lookupService(SettingsService.class);
        authSettingsService = getEngineContext().lookupService(AuthSettingsService.class);
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        GroupParameter dataSourceParameter = parameters.checkAndGetParameter(SengeeOperatorConstants.PARAM_SETTING_SERVICE);
        indexName = parameters.getParameterValue("tableName", "");
        autoId = parameters.getParameterValueAsBoolean("IDPolicy",true);
        // valueOf needs an exact enum name (NONE, IMMEDIATE or WAIT_UNTIL); any other value throws
        // IllegalArgumentException.
        refreshPolicy = WriteRequest.RefreshPolicy.valueOf(parameters.getParameterValue("refreshPolicy","NONE"));
        if (!autoId) {
            // Read only for explicit ids; otherwise dataId stays null and bind never compiles it.
            dataId = parameters.getParameterValue("ID", "");
        }
        settingServiceParameter = new SettingServiceParameter(dataSourceParameter);
        GroupParameter columnMappings = parameters.getParameter("colMappings");
        mapping = groupParameter.getParameterValueAsBoolean("mapping", true);
        if (mapping) {
            try {
                outputColumnsMapper = new OutputColumnsMapper<String>(columnMappings,
                        new EsDataTypeConvertor());
            } catch (MoqlException e) {
                String operand = MoqlExceptionHelper.extractOperand(e.getMessage());
                throw new OperationRuntimeException(OperatorsI18nMessageResource.format(
                        "01001100.msg", alias, new Object[]{operand}));
            }
        } else {
            // Names the column that holds the whole document, as a JSON string or a Map.
            dataColumn = groupParameter.getParameterValue("dataColumn");
        }
    }

    @Override
    protected void innerOperate() {
        // With connIn connected, the client comes from its first row set; the rows come on ctxIn.
        initializeClient();
        PlRowSet rowSet = inputPort.read();
        // Binding happens before the empty check, so an empty first batch still resolves the
        // columns.
        if (!bind) {
            bind(rowSet.getColumnSetMetadata());
        }
        if (rowSet.getRowsCount() == 0) {
            return;
        }

        BulkRequest bulkRequest = new BulkRequest();
        // A 50 000 ms (50 s) timeout for the whole bulk.
        bulkRequest.timeout(TimeValue.timeValueMillis(50000));
        bulkRequest.setRefreshPolicy(refreshPolicy);
        for (Object[] row : rowSet.getRows()) {
            bulkRequest.add(buildRequest(row));
        }
        // The value is a retry count, so total attempts are times + 1.
        insertData(getEngineContext().getErrorIgnoreTimes(), bulkRequest);
        count = 0;
    }

    protected void insertData(int times, BulkRequest bulkRequest) {
        BulkResponse bulkItemResponses;
        boolean success = false;
        // Stops on success, on engine termination (without raising), or after times + 1 tries. For
        // example, times = 2 gives attempts i = 0, 1, 2.
        for (int i = 0; i <= times && !success && !getEngineContext().isTermination(); i++) {
            try {
                getEngineContext().log(alias, Level.WARN, String.format("重试第%d次", i), null);
                bulkItemResponses = client.bulk(bulkRequest, RequestOptions.DEFAULT);
                success = handleResponse(bulkItemResponses, bulkRequest);
            } catch (IOException ioException) {
                String msg = ioException.getMessage();
                //response body解析异常，数据可能写入
                if (!msg.contains("Unable to parse response body for Response")) {
                    if (i == times) {
                        // The full payload is logged only when giving up.
                        getEngineContext().log(alias, Level.ERROR, String.format("data is %s", new Gson().toJson(bulkRequest.requests())), null);
                        throw new OperationInterruptionException(ioException);
                    }
                }
            } catch (Throwable t) {
                if (i == times) {
                    throw new OperationInterruptionException(t);
                }
            }
        }
    }

    @Override
    protected void innerOperate(String fromOpId, PlRowSet plRowSet, int portId, Object[] row) {

    }

    // Returns true only when no item failed. Any failed item throws, naming the first failed
    // item's id and message.
    private boolean handleResponse(BulkResponse bulkItemResponses, BulkRequest bulkRequest) {
        if (bulkItemResponses.hasFailures()) {
            for (BulkItemResponse itemResponse : bulkItemResponses.getItems()) {
                if (itemResponse.isFailed()) {
                    throw new RuntimeException(String.format("[%s]data iterm is %s,failureMsg is %s", alias, itemResponse.getItemId(), itemResponse.getFailureMessage()));
                }
            }
            return false;
        }
        insertedCount += bulkRequest.requests().size();
        getEngineContext().log(alias, Level.INFO, String.format("submit %s data,total %s data", bulkRequest.requests().size(), insertedCount), null);
        return true;
    }

    // Returns an IndexRequest for generated ids, otherwise an UpdateRequest carrying the same
    // document and id.
    protected DocWriteRequest buildRequest(Object[] row) {
        Map<String, Object> esData = new HashMap<>();
        if (mapping) {
            esData = buildMappingValue(row);
        } else {
            esData = buildObjectValue(row);
        }
        count++;
        // True only for the first row, because count restarts at 0 for every batch.
        if (count < 2) {
            getEngineContext().log(alias, Level.INFO, String.format("data is %s", new Gson().toJson(esData)), null);
        }
        IndexRequest indexRequest = buildIndexRequest(esData, row);
        if (autoId) {
            return indexRequest;
        }
        return buildUpdateRequest(esData, row, indexRequest);
    }

    // Only leaf entries (those without child mappings) become fields. Values that purify to null
    // are omitted, so the field is absent from the document.
    protected Map<String, Object> buildMappingValue(Object[] row) {
        Map<String, Object> esData = new HashMap<>();
        for (OutputColumnMappingEntry<String> mappingEntry : outputColumnsMapper.getColumnMappingEntries()) {
            List<OutputColumnMappingEntry<String>> children = mappingEntry.getChildMappingEntries();
            if (children.size() == 0) {
                Object value = mappingEntry.calc(row);
                // dense_vector values must be float[]. They are widened element-wise, for example
                // {0.5f, 2f} becomes {0.5, 2.0}, and skip purify.
                if ("dense_vector".equals(mappingEntry.getDataType())) {
                    float[] v = (float[]) value;
                    double[] vector = new double[v.length];
                    for (int i = 0; i < v.length; i++) {
                        vector[i] = v[i];
                    }
                    value = vector;
                } else {
                    value = purify(value);
                }
                if (value == null) {
                    continue;
                }
                esData.put(mappingEntry.getName(), value);
            }
        }
        return esData;
    }


    protected Map<String, Object> buildObjectValue(Object[] row) {
        Object value = row[dataColumnIndex];
        if (value instanceof String) {
            // Gson parses into an untyped Map, so JSON numbers become Double: "1" yields 1.0.
            return new Gson().fromJson((String) value, Map.class);
        }
        // Any other non-null value must already be a Map, or the cast fails.
        return (Map<String, Object>) row[dataColumnIndex];
    }

    protected IndexRequest buildIndexRequest(Map<String, Object> esData, Object[] row) {
        IndexRequest indexRequest = new IndexRequest(indexName);
        indexRequest.source(esData);
        if (!autoId) {
            // The id expression must yield a String, or the cast throws ClassCastException.
            indexRequest.id((String) idOperand.operate(row));
        }
        return indexRequest;
    }

    protected UpdateRequest buildUpdateRequest(Map<String, Object> esData, Object[] row, IndexRequest indexRequest) {
        UpdateRequest uRequest = new UpdateRequest(indexName, (String) idOperand.operate(row));
        uRequest.doc(esData);
        uRequest.docAsUpsert(true);
        uRequest.upsert(indexRequest);
        // Elasticsearch retries the update up to 3 times if a concurrent write changes the
        // document.
        uRequest.retryOnConflict(3);
        return uRequest;
    }

    // Maps null, empty strings, empty arrays and empty maps to null. Maps are rebuilt recursively,
    // dropping entries that purify to null. For example, {"a":"","b":{}} becomes null and
    // {"a":"","b":1} becomes {"b":1}. Array elements are not inspected.
    protected Object purify(Object object) {
        if (object == null) {
            return null;
        }
        if (object instanceof String) {
            if (((String) object).isEmpty()) {
                return null;
            }
        }
        if (object.getClass().isArray()) {
            Object[] objects = (Object[]) object;
            if (objects.length == 0) {
                return null;
            }
        }

        if (object instanceof Map) {
            if (((Map) object).isEmpty()) {
                return null;
            }
            Map<String, Object> values = (Map<String, Object>) object;
            Map<String, Object> newValues = new HashMap<>();
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                Object purifiedValue = purify(entry.getValue());
                if (purifiedValue != null) {
                    newValues.put(entry.getKey(), purifiedValue);
                }
            }
            return newValues.isEmpty() ? null : newValues;
        }
        return object;
    }


    @Override
    protected void buildFeatureStates() {

    }


    // Runs once; the synchronized check keeps a second client from being created. Without connIn
    // it builds and owns its client. Otherwise it takes row 0 of the first connIn row set, using
    // dbType at index 1 and the client at index 3.
    protected synchronized void initializeClient() {
        if (client != null) {
            return;
        }
        if (resPort.getFromConnections().isEmpty()) {
            BracketDBConnectionSettings connectionSettings = EsUtils.getConnectionSettings(settingsService, authSettingsService, settingServiceParameter);
            dbType = connectionSettings.getDbType();
            client = BracketEsConnectionFactory.createConnection(connectionSettings);
        } else {
            PlRowSet rowSet = resPort.read();
            Object[] row = rowSet.getRow(0);
            dbType = (String) row[1];
            client = (RestHighLevelClient) row[3];
        }
    }

    @Override
    protected void finishOperate(RunningState state, String errorMessage) {
        reportIOAction(null, IOType.OUTPUT, MediaType.TABLE, dbType, indexName, null, insertedCount, -1L);
        super.finishOperate(state, errorMessage);
    }

    @Override
    protected void operatorDestroy() {
        if (client == null) {
            return;
        }
        // Closes only a client this operator built. A client received on connIn belongs to the
        // upstream operator.
        if (resPort.getFromConnections().isEmpty()) {
            try {
                getEngineContext().log(alias, Level.INFO, "close client", null);
                client.close();
            } catch (IOException ioException) {

            } finally {
                client = null;
            }
        }
    }

    // Runs once, from the first row set's metadata. Any failure here is rethrown with the
    // 01001000.msg message.
    protected void bind(ColumnSetMetadata columnSetMetadata) {
        try {
            if (!autoId) {
                idOperand = ExpressionFactory.createExpression(dataId);
                // Names are kept in column order, so the id expression resolves against the same
                // positions as the row arrays.
                String[] columns = new String[columnSetMetadata.getColumns().size()];
                int i = 0;
                for (ColumnMetadata columnMetadata : columnSetMetadata.getColumns()) {
                    columns[i] = columnMetadata.getName();
                    i++;
                }
                idOperand.bind(columns);
            }
            if (!mapping) {
                dataColumnIndex = columnSetMetadata.getColumnIndex(dataColumn);
            }
            // The isBinded check keeps an already bound mapper from being bound again.
            if (outputColumnsMapper != null && !outputColumnsMapper.isBinded()) {
                outputColumnsMapper.bind(ColumnSetMetadataUtils.getColumnNames(columnSetMetadata));
            }
            bind = true;
        } catch (Exception e) {
            throw new OperationRuntimeException(
                    OperatorsI18nMessageResource.format(
                            "01001000.msg", alias, new Object[]{getId()}), e);
        }
    }

}

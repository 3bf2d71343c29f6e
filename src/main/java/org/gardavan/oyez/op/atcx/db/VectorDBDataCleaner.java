/*
 * Deletes documents from one collection of a vector database through the tcvectordb client and
 * reports how many ids it removed. presetAttributes reads the setting-service reference, the
 * database and collection names and the column mapping, and operatorInitialize then opens the
 * client once. For each condition map, clearDataByConditionMap picks the ids to delete in one of
 * three ways: directly from an "id" value, by a vector search filtered on the other keys, or by a
 * plain filtered query. It then deletes them in one call. finishOperate reports the running total
 * as an output action.
 */
package org.gardavan.oyez.op.atcx.db;

import com.tencent.tcvectordb.client.VectorDBClient;
import com.tencent.tcvectordb.model.Document;
import com.tencent.tcvectordb.model.param.collection.FieldType;
import com.tencent.tcvectordb.model.param.database.ConnectParam;
import com.tencent.tcvectordb.model.param.dml.DeleteParam;
import com.tencent.tcvectordb.model.param.dml.Filter;
import com.tencent.tcvectordb.model.param.dml.QueryParam;
import com.tencent.tcvectordb.model.param.dml.SearchByVectorParam;
import com.tencent.tcvectordb.model.param.enums.ReadConsistencyEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.gardavan.brackets.db.BracketDBConnectionSettings;
import org.gardavan.brackets.util.DBConfigurationUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.moql.MoqlException;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.action.db.AbstractDBDataCleaner;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.datax.mapper.OutputColumnMappingEntry;
import org.gardavan.sengee.datax.mapper.OutputColumnsMapper;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.io.IOType;
import org.gardavan.sengee.io.MediaType;
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.gardavan.sengee.op.util.MoqlExceptionHelper;
import org.gardavan.sengee.op.util.OperatorsI18nMessageResource;
import org.gardavan.sengee.op.writer.db.VectorDBTypeConvertor;
import org.gardavan.sengee.opa.SettingServiceParameter;
import org.gardavan.sengee.service.SettingsService;
import org.gardavan.sengee.util.OpParameterHelper;
import org.gardavan.wangee.job.RunningState;

/**
 * Registered as an output operator with one optional input port, dataIn, and no output ports.
 */
@OpDefiner(name = "VectorDBDataCleaner", type = "Output", version = "1.0",
        portrait = "", computionFramework = "oyez", replica = -1,
        inputPorts = {
                @Port(name = "dataIn", flowDataType = "/", option = true)
        },
        outputPorts = {},
        parameters = "", compoxes = {})
public class VectorDBDataCleaner extends AbstractDBDataCleaner {
    protected SettingServiceParameter settingServiceParameter;
    protected SettingsService settingsService;

    // Created by initializeClient and used by every lookup and delete; operatorDestroy only clears
    // the reference.
    protected VectorDBClient vectorDBClient;
    protected String dbType;
    protected String dbName;
    protected String tableName;
    // Filled from the column mapping entries in operatorInitialize; the delete path itself targets
    // tableName alone.
    protected List<String> collectionNames = new LinkedList<>();
    protected OutputColumnsMapper<FieldType> outputColumnsMapper;

    // Counts the document ids sent to delete calls; finishOperate reports this total as the rows
    // count.
    protected int insertedCount = 0;
    protected final static String COLUMN_ID = "id";
    protected final static String COLUMN_VECTOR = "vector";

    public VectorDBDataCleaner(FlowNodeMetadata operatorMetadata,
                               FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    // Chooses ids by precedence: a non-null "id" wins and every other key is ignored, then a
    // non-null "vector", otherwise all keys become a filter. For example {id: "d1", name: "x"}
    // deletes only d1 without checking name.
    @Override
    protected void clearDataByConditionMap(Map<String, Object> conditionMap) {
        List<String> ids = null;
        // The id value is cast to String, so a non-String id fails with a ClassCastException.
        if (conditionMap.get(COLUMN_ID) != null) {
            ids = Collections.singletonList((String)conditionMap.get(COLUMN_ID));
        } else if (conditionMap.get(COLUMN_VECTOR) != null) {
            ids = searchId(conditionMap);
        } else {
            ids = queryId(conditionMap);
        }
        // No document selected, so nothing is deleted.
        if (ids.isEmpty()) {
            return;
        }

        DeleteParam deleteParam = DeleteParam.newBuilder().withDocumentIds(ids).build();
        vectorDBClient.database(dbName).collection(tableName)
                .delete(deleteParam);
        // Adds the number of ids requested, not a count returned by the server, so an id that
        // matches nothing is still counted.
        insertedCount += ids.size();
    }

    // Finds ids of documents whose stored vector equals the condition vector exactly. The "vector"
    // entry becomes the search vector and the other entries are ANDed into a filter. Only hits
    // among the first 16384 returned that pass sameVector are kept, so nearby but unequal
    // documents are dropped.
    protected List<String> searchId(Map<String, Object> conditionMap) {
        List<String> id = new ArrayList<>();
        SearchByVectorParam.Builder builder = SearchByVectorParam.newBuilder();
        builder.withLimit(16384);
        // Stored vectors must come back with each hit, because sameVector compares them element by
        // element.
        builder.withRetrieveVector(true);
        float[] vector = null;
        Filter filter = null;
        for (Map.Entry<String, Object> entry : conditionMap.entrySet()) {
            if (entry.getKey().equals(COLUMN_VECTOR)) {
                // The value must be a float[]; it is widened to a list of doubles because the
                // search builder takes List<Double>.
                vector = (float[]) entry.getValue();
                List<Double> list = new ArrayList<>(vector.length);
                for (float f : vector) {
                    list.add((double) f);
                }
                builder.withVectors(Collections.singletonList(list));
            } else {
                if (filter == null) {
                    // The first non-vector entry starts the filter and later ones are added with
                    // Filter.and, in map iteration order.
                    filter = new Filter(formatCondition(entry.getKey(), entry.getValue()));
                } else {
                    filter.and(formatCondition(entry.getKey(), entry.getValue()));
                }
            }
        }
        // With only a vector in the map, filter stays null and is passed as such.
        builder.withFilter(filter);
        SearchByVectorParam searchParam = builder.build();
        // A single search vector is sent, so the outer list holds the hits for that one vector.
        List<List<Document>> documents = vectorDBClient.database(dbName).collection(tableName).search(searchParam);
        for (List<Document> docs : documents) {
            for (Document doc : docs) {
                if (sameVector(vector, doc.getVector())) {
                    id.add(doc.getId());
                }
            }
        }
        return id;
    }

    // Compares after narrowing each stored double back to float, so a float stored and returned as
    // a double still matches. Lengths must agree, and a null on either side or a null element
    // yields false.
    private static boolean sameVector(float[] expected, List<Double> actual) {
        if (expected == null || actual == null || actual.size() != expected.length) {
            return false;
        }
        for (int i = 0; i < expected.length; i++) {
            if (actual.get(i) == null || actual.get(i).floatValue() != expected[i]) {
                return false;
            }
        }
        return true;
    }

    // Builds one equality term for a filter. Strings are quoted with backslashes doubled and
    // quotes escaped, so name with a"b gives name="a\"b"; other values use toString, so age with 5
    // gives age=5.
    private static String formatCondition(String key, Object value) {
        if (value instanceof String) {
            // Backslashes are escaped first; the other order would double the backslash just added
            // before each quote.
            String text = ((String) value).replace("\\", "\\\\").replace("\"", "\\\"");
            return String.format("%s=\"%s\"", key, text);
        }
        return String.format("%s=%s", key, value);
    }

    // Returns ids of documents matching all entries ANDed together, without vectors, capped at
    // 16384 documents; an empty map leaves filter null.
    protected List<String> queryId(Map<String, Object> conditionMap) {
        List<String> id = new ArrayList<>();
        QueryParam.Builder builder = QueryParam.newBuilder();
        builder.withLimit(16384L);
        builder.withRetrieveVector(false);
        Filter filter = null;
        for (Map.Entry<String, Object> entry : conditionMap.entrySet()) {
            if (filter == null) {
                filter = new Filter(formatCondition(entry.getKey(), entry.getValue()));
            } else {
                filter.and(formatCondition(entry.getKey(), entry.getValue()));
            }
        }
        builder.withFilter(filter);
        QueryParam queryParam = builder.build();
        List<Document> documents = vectorDBClient.database(dbName)
                .collection(tableName).query(queryParam);
        for (Document document : documents) {
            id.add(document.getId());
        }
        return id;
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        GroupParameter dataSourceParameter = (GroupParameter) parameters
                .checkAndGetParameter(SengeeOperatorConstants.PARAM_SETTING_SERVICE);
        settingServiceParameter = new SettingServiceParameter(
                dataSourceParameter);
        settingsService = getEngineContext()
                .lookupService(SettingsService.class);
        // Both default to an empty string when the parameter is absent.
        dbName = parameters.getParameterValue("schemaName", "");
        tableName = parameters.getParameterValue("tableName", "");

        GroupParameter columnMappings = (GroupParameter) parameters
                .getParameter("colMappings");
        try {
            this.outputColumnsMapper = new OutputColumnsMapper<FieldType>(
                    columnMappings, new VectorDBTypeConvertor());
        } catch (MoqlException e) {
            String msg = e.getMessage();
            String operand = MoqlExceptionHelper.extractOperand(msg);
            throw new OperationRuntimeException(OperatorsI18nMessageResource
                    .format("01001100.msg", alias,
                            new Object[]{operand}));
        }
    }

    @Override
    protected void buildFeatureStates() {
    }

    @Override
    protected void operatorInitialize() {
        // The client must exist before any condition map is processed.
        initializeClient();

        for (OutputColumnMappingEntry outputColumnMappingEntry : outputColumnsMapper
                .getColumnMappingEntries()) {
            collectionNames.add(outputColumnMappingEntry.getName());
        }
    }

    @Override
    protected void finishOperate(RunningState state, String message) {
        // dbType is set only by initializeClient, so it is null here if the client was never
        // built.
        reportIOAction(null, IOType.OUTPUT, MediaType.TABLE, dbType,
                String.format("%s/%s", dbName, tableName), null, insertedCount, -1);
        super.finishOperate(state, message);
    }

    protected void operatorDestroy() {
        if (vectorDBClient != null) {
            vectorDBClient = null;
        }
    }

    // Synchronized with an early return, so at most one client is built per instance.
    protected synchronized void initializeClient() {
        if (vectorDBClient != null) {
            return;
        }
        GroupParameter groupParameter = getConnectionParameters();
        BracketDBConnectionSettings connectionSettings = DBConfigurationUtils
                .readConnectionSettings(((GroupParameter) groupParameter
                                .getParameter("connectionSettings")),
                        getEngineContext().lookupService(AuthSettingsService.class));

        dbType = connectionSettings.getDbType();
        String url = connectionSettings.getUrl();
        String key = connectionSettings.getPassword();
        ConnectParam connectParam = ConnectParam.newBuilder().withUrl(url)
                .withUsername(connectionSettings.getAccountName())
                .withKey(key)
                .withTimeout(30).build();
        // The password from the connection settings is passed as the key, with a timeout of 30 and
        // eventual read consistency.
        this.vectorDBClient = new VectorDBClient(connectParam, ReadConsistencyEnum.EVENTUAL_CONSISTENCY);
    }

    // Fetches the stored settings for the configured service id and removes tab parameters with
    // stripOffTabParameter before connectionSettings is read.
    protected GroupParameter getConnectionParameters() {
        GroupParameter groupParameter = settingsService
                .getSettings(settingServiceParameter.getServiceId());
        OpParameterHelper.stripOffTabParameter(groupParameter);
        return groupParameter;
    }
}

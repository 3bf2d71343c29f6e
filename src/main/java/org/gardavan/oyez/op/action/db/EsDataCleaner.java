/*
 * Deletes documents from an Elasticsearch index through its _delete_by_query endpoint.
 * innerOperate first obtains a client, then builds the delete query. When context variables are
 * configured, it reads the ctxIn row set and fills the filter DSL once per row, sending one delete
 * request per row. Otherwise it sends a single delete with the configured filter. The client is
 * closed at the end of a normal run, and destroy closes it if it is still held.
 */
package org.gardavan.oyez.op.action.db;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.log4j.Level;
import org.gardavan.brackets.db.BracketDBConnectionSettings;
import org.gardavan.brackets.elasticsearch.BracketEsConnectionFactory;
import org.gardavan.brackets.util.DBConfigurationUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.util.OperatorsI18nMessageResource;
import org.gardavan.sengee.variable.VariableUtils;
import org.gardavan.wangee.job.RunningState;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestHighLevelClient;

@OpDefiner(name = "EsDataCleaner", type = "Action", version = "1.0", computionFramework = "oyez", inputPorts = {
        @Port(name = "ctxIn", flowDataType = "/", option = true)}, outputPorts = {},
        parameters = "<parameters></parameters>", compoxes = {})
public class EsDataCleaner extends AbstractRdbDataCleaner{
    protected RestHighLevelClient client;

    public EsDataCleaner(FlowNodeMetadata operatorMetadata,
                         FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void innerOperate() {
        initializeClient();
        try {
            // A non-empty contextVariableMap means the filter holds placeholders, and each ctxIn
            // row supplies their values.
            if(contextVariableMap.size() !=0) {
                PlRowSet rowSet = ctxIn.read();
                bindContextVariableIndexes(rowSet.getColumnSetMetadata());
                parameters.getParameterValue("tableName");
                String filter = parameters.getParameterValue("filter","");
                for (Object[] row : rowSet.getRows()) {
                    // action is overwritten for every row, so each delete request carries only
                    // that row's substituted DSL.
                    action = VariableUtils.replaceContextVariables(filter, packContextMap(row));
                    getEngineContext().log(alias,Level.INFO,String.format("sql is %s", action),null);
                    delete(action);
                }
            }else{
                delete(this.filter);
            }

        }catch (Exception e){
            // Any failure, including a failed delete for one row, ends the whole operation; the
            // finally block still marks the cleaner as cleared.
            throw new OperationRuntimeException(
                    OperatorsI18nMessageResource.format("01001000.msg", alias, new Object[]{getId()}), e);
        } finally {
            cleared = true;
        }

        // When innerOperate throws, this block is skipped and the client stays set until destroy
        // closes it. Nulling it afterwards keeps destroy and any later initializeClient from
        // reusing a closed client.
        if (client != null) {
            try {
                getEngineContext().log(alias,Level.INFO,"close client",null);
                client.close();
            } catch (IOException e) {
                // NOP
            } finally {
                client = null;
            }
        }
    }

    @Override
    protected void finishOperate(RunningState state, String errorMessage) {
        super.finishOperate(state, errorMessage);
    }

    // Synchronized with destroy, so building and closing the shared client do not interleave; a
    // client that is already set is kept.
    protected synchronized void initializeClient() {
        if (client != null) {
            return;
        }
        client = buildClient();
    }

    // Reads the "connectionSettings" group from the connection parameters and resolves credentials
    // through the engine's AuthSettingsService before creating the connection.
    protected RestHighLevelClient buildClient() {
        GroupParameter groupParameter = getConnectionParameters();
        BracketDBConnectionSettings connectionSettings = DBConfigurationUtils.readConnectionSettings(
                (GroupParameter) groupParameter.getParameter("connectionSettings"),
                (AuthSettingsService) getEngineContext().lookupService(AuthSettingsService.class));
        return BracketEsConnectionFactory.createConnection(connectionSettings);
    }

    // Sends the DSL as a JSON body in a POST to /<tableName>/_delete_by_query. The Properties
    // passed in are empty, so no query parameters are appended. A failure logs the DSL and is
    // rethrown wrapped.
    private void delete(String action){
        Properties properties = new Properties();
        String queryUrl = makeDeleteUrl(tableName,properties);
        HttpEntity entity = new NStringEntity(action, ContentType.APPLICATION_JSON);
        Request request = new Request("POST",queryUrl);
        request.setEntity(entity);
        try{
            client.getLowLevelClient().performRequest(request);
        }catch (Exception e){
            getEngineContext().log(alias,Level.ERROR,String.format("dsl delete failed! dsl is %s", action),null);
            throw new OperationRuntimeException(
                    OperatorsI18nMessageResource.format("01001000.msg", alias, new Object[]{getId()}), e);

        }
    }

    // Example: indexes "logs" with empty properties gives "/logs/_delete_by_query".
    protected static String makeDeleteUrl(String indexes, Properties queryProps) {
        StringBuilder sbuf = new StringBuilder();
        sbuf.append("/");
        sbuf.append(indexes);
        sbuf.append("/_delete_by_query");
        assembleUrlProperties(sbuf, queryProps);

        return sbuf.toString();
    }

    // Appends every property as "&key=value" in the Properties iteration order; an empty
    // Properties leaves the builder unchanged.
    protected static void assembleUrlProperties(StringBuilder sbuf, Properties queryProps) {
        Iterator<Map.Entry<Object, Object>> iterator = queryProps.entrySet().iterator();
        Map.Entry<Object, Object> entry;
        while (iterator.hasNext()) {
            entry = iterator.next();
            sbuf.append("&");
            sbuf.append(entry.getKey());
            sbuf.append("=");
            sbuf.append(entry.getValue());
        }
    }

    // Maps each context variable name to the row value at the column index bound earlier, so
    // bindContextVariableIndexes must run first. Example: a String value a"b becomes a\"b.
    protected Map<String, Object> packContextMap(Object[] row) {
        Map<String, Object> contextMap = new HashMap<String, Object>();
        Iterator<Map.Entry<String, Integer>> iterator = contextVariableIndexMap.entrySet().iterator();
        Map.Entry<String, Integer> entry;
        while (iterator.hasNext()) {
            entry = iterator.next();
            Object value = row[entry.getValue()];
            if (value instanceof String) {
                // escape backslashes and double quotes so the value stays valid inside the JSON DSL
                contextMap.put(entry.getKey(), ((String) value).replace("\\","\\\\").replace("\"","\\\""));
            } else {
                contextMap.put(entry.getKey(), value);
            }
        }
        return contextMap;
    }

    @Override
    public synchronized void destroy() {
        if (client != null) {
            try {
                client.close();
                getEngineContext().log(alias,Level.INFO,"close client",null);
            } catch (Exception ignored) {
            }
        }

        client = null;
    }
}

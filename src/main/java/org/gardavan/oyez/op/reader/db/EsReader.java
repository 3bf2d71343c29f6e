/*
 * Reads an Elasticsearch index either through an SQL query or through a JSON DSL search, and
 * writes the results to dataOut as row batches. The client is taken from the first row on connIn
 * when that port is connected, and built from the connection settings otherwise. With context
 * variables, each ctxIn row yields its own query. In DSL mode, the reader opens a point in time
 * (bindPit), then pages through it with search_after. handleHits flattens each hit into rows and
 * records the last hit's sort values in shared fields, which innerOperateDsl reads for the next
 * page. finishOperate releases the point in time and closes only a client it built itself.
 */
package org.gardavan.oyez.op.reader.db;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Level;
import org.gardavan.base.lang.Pair;
import org.gardavan.brackets.elasticsearch.ElasticSearchUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.listener.DataListener;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.moql.EntityMap;
import org.gardavan.moql.EntityMapImpl;
import org.gardavan.moql.MoqlException;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.port.OyezInputPort;
import org.gardavan.oyez.port.OyezOutputPort;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.datax.flatter.StructureCollectionMetadata;
import org.gardavan.sengee.datax.flatter.StructureDataFlatter;
import org.gardavan.sengee.datax.flatter.json.JsonFlatter;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.io.IOType;
import org.gardavan.sengee.io.MediaType;
import org.gardavan.sengee.op.reader.stream.AbstractSemiStructedReaderDescriptor;
import org.gardavan.sengee.op.util.MoqlExceptionHelper;
import org.gardavan.sengee.op.util.OperatorsI18nMessageResource;
import org.gardavan.sengee.op.utils.EsUtils;
import org.gardavan.sengee.variable.VariableUtils;
import org.gardavan.wangee.job.RunningState;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestHighLevelClient;

@OpDefiner(name = "EsReader", type = "Input", version = "1.0", computionFramework = "oyez",portrait = "", replica = -1,
        inputPorts = {@Port(name = "connIn", flowDataType = "/res/rdbconn/elasticsearch",option = true),
                @Port(name = "ctxIn", flowDataType = "/",option = true)},
        outputPorts = @Port(name = "dataOut", flowDataType = "/", option = false),
        parameters = "<parameters></parameters>", compoxes = {})
public class EsReader extends AbstractRdbReader{
    protected RestHighLevelClient client;
    protected String dbType;
    protected String indexName;
    protected AuthSettingsService authSettingsService;
    protected StructureCollectionMetadata structureCollectionMetadata;
    // Parsed DSL body as a raw map; its "size", "pit" and "search_after" entries are rewritten for
    // every page.
    protected Map dslMap;
    // Body fragment {"id": pit id, "keep_alive": "1m"} added to each DSL search.
    protected Map<String, String> pitMap;

    // Id of the currently open point in time, kept so that delPit can release it.
    protected String pit;
    protected Gson gson = new Gson();
    // Set by handleHits once a page had hits; tells the next page to continue after sortValues. It
    // is reset when a query ends.
    protected boolean search_after = false;
    // "sort" array of the last hit of the previous page.
    protected JsonArray sortValues;

    public EsReader(FlowNodeMetadata operatorMetadata,
                    FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    // indexName comes from the "tableName" parameter. Structure mappings are needed only for DSL
    // mode; loadColumnSetFromParameters loads them lazily otherwise.
    protected void presetAttributes(GroupParameter groupParameter) {
        super.presetAttributes(groupParameter);

        authSettingsService = (AuthSettingsService) getEngineContext().lookupService(AuthSettingsService.class);

        indexName = parameters.getParameterValue(
                "tableName", "");
        if (!sqlMode) {
            structureCollectionMetadata = AbstractSemiStructedReaderDescriptor.loadStructureMappings(
                    (GroupParameter) parameters.getParameter(
                            "structureMappings"));
        }
    }

    @Override
    protected void checkPorts() {
        // Exactly two input ports are required, and they are matched by name; a port with any
        // other name is left unassigned.
        if (inputPorts.size() != 2) {
            throw new IllegalArgumentException(String.format(
                    "Operator '%s' should has 2 input port!", alias));
        }

        for (FlowPort flowPort : inputPorts) {
            if (flowPort.getName().equals("connIn")) {
                inputPort = (OyezInputPort) flowPort;
            } else if (flowPort.getName().equals("ctxIn")){
                ctxIn = (OyezInputPort) flowPort;
            }
        }

        if (outputPorts.size() != 1) {
            throw new IllegalArgumentException(String.format(
                    "Operator '%s' should has only 1 output port!", alias));
        }
        outputPort = (OyezOutputPort) outputPorts.iterator().next();
    }

    @Override
    protected void innerOperate() {
        initializeClient();
        // Each ctxIn row runs a full query. In DSL mode the previous point in time is released and
        // a fresh one opened per row. Resetting search_after makes the next row start from its
        // first page.
        if(contextVariableMap.size() != 0) {
            PlRowSet rowSet = ctxIn.read();
            bindContextVariableIndexes(rowSet.getColumnSetMetadata());
            for (Object[] row : rowSet.getRows()) {
                String newSql = VariableUtils.replaceContextVariables
                        (ql, packContextMap(row));
                getEngineContext().log(alias, Level.INFO,
                        String.format("index is %s,sql is %s", indexName, newSql),null);
                if (sqlMode) {
                    innerOperateSql(newSql);
                } else {
                    if (pit != null) {
                        delPit();
                    }
                    pitMap = bindPit(indexName);
                    innerOperateDsl(newSql);
                }
                search_after = false;
            }
        }else{
            getEngineContext().log(alias, Level.INFO,
                    String.format("index is %s,sql is %s", indexName, ql),null);
            if (sqlMode) {
                innerOperateSql(ql);
            } else {
                pitMap = bindPit(indexName);
                innerOperateDsl(ql);
            }

        }
    }

    // Writes rows in batches of the engine row batch size. Example with batch size 2 and 5 rows:
    // rows 1–2 and rows 3–4 are written when the counter reaches 2, and row 5, being last, is
    // written alone. An empty result writes nothing and reports 0.
    protected void innerOperateSql(String sql) {
        PlRowSet plRowSet = null;
        try {
            plRowSet = ElasticSearchUtils.getData(client, indexName, sql);
        } catch (IOException e){
            getEngineContext().log(alias, Level.ERROR,
                    String.format("sql query failed!index is %s, sql is %s", indexName, sql), null);
            throw new OperationRuntimeException(
                    OperatorsI18nMessageResource.format("01001000.msg", alias, new Object[]{getId()}), e);
        }
        ColumnSetMetadata columnSetMetadata = new GeneralColumnSetMetadata(
                plRowSet.getColumnSetMetadata());
        PlRowSet rowset = createRowSet(columnSetMetadata);
        List<Object[]> rows = plRowSet.getRows();

        // Number of rows in the current, not yet written batch.
        int i = 0;
        // position of the current row in the whole result, used to flush the last batch
        int index = 0;
        for (Object[] r : rows) {
            if (getEngineContext().isTermination()) {
                break;
            }

            // The post-increment compares this row's position before advancing, so the check is
            // true only for the final row, which flushes whatever batch remains.
            if (index++ == rows.size() - 1) {
                rowset.addRow(r);
                if (rowset.getRowsCount() > 0) {
                    outputPort.write(rowset);
                }
            } else {
                rowset.addRow(r);
                i++;
                if (i == getEngineContext().getRowBatchSize()) {
                    outputPort.write(rowset);
                    rowset = createRowSet(columnSetMetadata);
                    i = 0;
                }
            }
        }
        reportIOAction(columnSetMetadata, rows.size());
    }

    // The DSL must carry a numeric "size", the total number of hits wanted; Gson parses numbers as
    // Double, hence the cast. Pages are requested at most one batch at a time. Example with size
    // 2500 and batch size 1000: pages of 1000, 1000 and 500.
    protected void innerOperateDsl(String dsl) {
        dslMap = gson.fromJson(dsl,Map.class);
        int count = ((Double)dslMap.get("size")).intValue();
        dslMap.put("size",Math.min(count,getEngineContext().getRowBatchSize()));
        dslMap.put("pit",pitMap);
        int totalSize = 0;
        ColumnSetMetadata columnSetMetadata = loadColumnSetFromParameters();
        for(int i = 0;i<count;i+=getEngineContext().getRowBatchSize()){
            // The last page asks only for the remainder (count - i), so the total never exceeds
            // the requested size.
            dslMap.put("size",Math.min(count - i,getEngineContext().getRowBatchSize()));
            // Every page after the first continues from the previous page's last sort values.
            if (search_after) {
                dslMap.remove("search_after");
                dslMap.put("search_after",sortValues);
            }
            // The search URL names no index; the pit id in the body selects it.
            PlRowSet plRowSet = handleHits(columnSetMetadata,search(gson.toJson(dslMap),indexName));
            totalSize+=plRowSet.getRowsCount();
            outputPort.write(plRowSet);
            // A page shorter than the batch size means the hits are exhausted, so no further
            // request is sent.
            if(plRowSet.getRows().size()<getEngineContext().getRowBatchSize()){
                break;
            }
        }
        search_after = false;
        reportIOAction(columnSetMetadata, totalSize);
    }

    @Override
    protected boolean isReady() {
        // A client handed on by connIn is waited for.
        if (client == null && inputPort.getFromConnections().size() > 0 && !inputPort.isReady()) {
            return false;
        }
        // With context variables, the reader waits for the ctxIn rows that feed the queries.
        if(contextVariableMap.size()>0) {
            return ctxIn.isReady();
        }else{
            return client == null;
        }
    }

    // Each hit's _source receives "_id", plus "_score" when it is present and not null. It is then
    // wrapped as entity "o" and flattened, and InnerDataListener appends the resulting row to
    // plRowSet. Engine termination stops the loop early.
    protected PlRowSet handleHits(ColumnSetMetadata columnSetMetadata, JsonArray hitArray) {

        PlRowSet plRowSet = new GeneralPlRowSet(name,
                new GeneralColumnSetMetadata(columnSetMetadata));
        InnerDataListener dataListener = new InnerDataListener(plRowSet);

        StructureDataFlatter dataFlatter = createDataFlatter();
        dataFlatter.setDataListener(dataListener);
        int i = 0;
        while (i < hitArray.size() && !getEngineContext().isTermination()) {
            JsonObject jsonObject = hitArray.get(i).getAsJsonObject();
            JsonObject source = jsonObject.get("_source").getAsJsonObject();
            // The last hit's "sort" array is stored for search_after, so every hit must carry one.
            if (i == hitArray.size() - 1) {
                sortValues = jsonObject.get("sort").getAsJsonArray();
                search_after = true;
            }
            EntityMap entityMap = new EntityMapImpl();
            // The fields are added into the parsed source object itself, so structure mappings can
            // address _id and _score like document fields.
            source.addProperty("_id",jsonObject.get("_id").getAsString());
            JsonElement score = jsonObject.get("_score");
            if (score != null && !score.isJsonNull()) {
                source.addProperty("_score",score.getAsBigDecimal());
            }
            entityMap.putEntity("o", source);
            try{
                dataFlatter.structure(entityMap);
                i++;
            } catch(Exception e) {
                throw new OperationRuntimeException(
                        OperatorsI18nMessageResource.format("01001000.msg", alias, new Object[]{getId()}), e);
            }
        }
        return plRowSet;
    }

    // Sends the DSL as the JSON body of a GET and returns the hits.hits array. Any failure,
    // including a response without hits, logs the DSL and is rethrown wrapped.
    private JsonArray search(String dsl,String tempIndex){
        Properties properties = new Properties();
        String queryUrl = makeQueryUrl(new String[]{tempIndex}, properties);
        Request request = new Request("GET",queryUrl);
        request.setJsonEntity(dsl);
        Response response = null;
        try{
            response = client.getLowLevelClient().performRequest(request);
            String data = EntityUtils.toString(response.getEntity());
            JsonObject root = JsonParser.parseReader(new StringReader(data)).getAsJsonObject();
            JsonObject hits = root.get("hits").getAsJsonObject();
            JsonArray hitArray = hits.getAsJsonArray("hits");
            return hitArray;
        }catch (Exception e){
            getEngineContext().log(alias,Level.ERROR,String.format("dsl query failed! dsl is %s", dsl),null);
            throw new OperationRuntimeException(
                    OperatorsI18nMessageResource.format("01001000.msg", alias, new Object[]{getId()}), e);

        }
    }

    // The indexes argument is not used; the result is "/_search" followed by any properties as
    // "&key=value".
    protected static String makeQueryUrl(String[] indexes, Properties queryProps) {
        StringBuilder sbuf = new StringBuilder();
        sbuf.append("/_search");
        assembleUrlProperties(sbuf, queryProps);
        return sbuf.toString();
    }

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

    // Column types come from the output port's flow data type, and the columns are derived from
    // the structure mappings. The mappings are loaded here when presetAttributes skipped them in
    // SQL mode.
    protected ColumnSetMetadata loadColumnSetFromParameters() {
        ColumnSetMetadata columnSetMetadata = new GeneralColumnSetMetadata(
                outputPort.getFlowDataType());
        if (structureCollectionMetadata == null) {
            structureCollectionMetadata = AbstractSemiStructedReaderDescriptor.loadStructureMappings(
                    (GroupParameter) parameters.getParameter(
                            "structureMappings"));
        }
        columnSetMetadata.setColumns(
                AbstractSemiStructedReaderDescriptor.trans2ColumnMetadatas(
                        structureCollectionMetadata));
        return columnSetMetadata;
    }

    // Reports an input of table media with the index name as the target. dbType is filled in by
    // initializeClient only when the client comes from connIn.
    protected void reportIOAction(ColumnSetMetadata columnSetMetadata, int count) {
        super.reportIOAction(null,
                IOType.INPUT,
                MediaType.TABLE,
                dbType,
                String.format("%s", indexName),
                columnSetMetadata,
                count,
                -1L);
    }

    // A MoqlException from invalid mappings is turned into a message naming the offending operand.
    protected StructureDataFlatter createDataFlatter() {
        try {
            return new JsonFlatter(structureCollectionMetadata);
        } catch (MoqlException e) {
            String operand = MoqlExceptionHelper.extractOperand(e.getMessage());
            throw new OperationRuntimeException(
                    OperatorsI18nMessageResource.format("01001100.msg", alias, new Object[]{operand}));
        }
    }

    // Opens a point in time on the index with a one-minute keep-alive. The id is stored in pit and
    // returned in the map that each search body carries; every search renews the keep-alive for
    // another minute.
    protected Map<String,String> bindPit(String tempIndex){
        String sbuf = "/"+tempIndex+"/_pit?keep_alive=1m";
        Request request = new Request("POST",sbuf);
        Map<String,String> pitMap = new HashMap<>();
        try{
            Response response = client.getLowLevelClient().performRequest(request);
            String data = EntityUtils.toString(response.getEntity());
            Map<String,String> pitResult = gson.fromJson(data, Map.class);
            pit = pitResult.get("id");
            pitMap.put("id",pitResult.get("id"));
            pitMap.put("keep_alive","1m");
            return pitMap;
        }catch (IOException e) {
            throw new OperationRuntimeException(
                    OperatorsI18nMessageResource.format("01001000.msg", alias, new Object[]{getId()}), e);
        }
    }

    // releases the point in time opened by bindPit
    protected void delPit(){
        // The body is {"id":"<pit>"}. IOExceptions are ignored so that finishing or starting the
        // next query is not blocked by a failed release.
        HttpEntity entity = new NStringEntity("{\"id\":\""+pit+"\"}", ContentType.APPLICATION_JSON);
        Request request = new Request("DELETE","/_pit");
        request.setEntity(entity);
        try {
            client.getLowLevelClient().performRequest(request);
        }catch (IOException ignored){

        }
    }

    // Synchronized, and an existing client is kept. Only the first connIn row is read; column 1
    // holds the database type and column 3 the client instance.
    protected synchronized void initializeClient() {
        if (client != null) {
            return;
        }

        if (inputPort != null && !inputPort.getFromConnections().isEmpty()) {
            PlRowSet rowSet = inputPort.read();
            Object[] row = rowSet.getRow(0);
            dbType = (String) row[1];
            client = (RestHighLevelClient) row[3];
        } else {
            client = EsUtils.buildClient(settingsService,authSettingsService, settingServiceParameter,alias);
        }
    }

    @Override
    protected void finishOperate(RunningState state, String errorMessage) {
        // The point in time is released only in DSL mode. A client handed on by connIn is left
        // open; only one built by this reader is closed and nulled.
        super.finishOperate(state,errorMessage);
        if (client != null) {
            if (!sqlMode){
               delPit();
            }
            if (inputPort == null || inputPort.getFromConnections().isEmpty()) {
                try {
                    getEngineContext().log(alias, Level.INFO, "close client", null);
                    client.close();
                } catch (IOException e) {
                    // NOP
                } finally {
                    client = null;
                }
            }
        }
    }

    // Collects flattened records as rows. Only the list form of onData is supported, and it places
    // the pair values in list order into a row sized to the column count.
    protected static class InnerDataListener implements DataListener<Pair<String, Object>> {
        protected PlRowSet plRowSet;

        public InnerDataListener(PlRowSet plRowSet) {
            this.plRowSet = plRowSet;
        }

        @Override
        public void onData(Pair<String, Object> stringObjectPair) {
            throw new UnsupportedOperationException("");
        }

        public void onData(List<Pair<String, Object>> list) {
            Object[] row = new Object[plRowSet.getColumnSetMetadata().getColumns().size()];
            int i = 0;
            for (Pair<String, Object> pair : list) {
                row[i++] = pair.getValue();
            }
            plRowSet.addRow(row);
        }

        public PlRowSet getPlRowSet() {
            return plRowSet;
        }
    }
}

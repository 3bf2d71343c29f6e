/*
 * Reads documents from an Elasticsearch index and writes them downstream as row sets, either by
 * running an SQL query through ElasticSearchUtils or by paging a JSON DSL query with the scroll
 * API. The client comes from the first row on connIn when that port is connected; otherwise it is
 * built from settings and closed in finishOperate. When context variables exist, each ctxIn row
 * rewrites the query and triggers a full read, with scroll state reset between rows. In DSL mode
 * the firstSearch flag selects both the request body and the URL, and search stores scroll_id for
 * the next page and for delScroll.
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

/**
 * ElasticSearch读入算子
 * 
 * 
 */
@OpDefiner(name = "EsReaderWithScroll", type = "Input", version = "1.0", portrait = "", 
	computionFramework = "oyez", replica = -1, 
	inputPorts = {
		@Port(name = "connIn", flowDataType = "/res/rdbconn/elasticsearch", option = true),
		@Port(name = "ctxIn", flowDataType = "/", option = true) }, 
	outputPorts = { @Port(name = "dataOut", flowDataType = "/", option = false), },  
	parameters = "<parameters></parameters>", 
	compoxes = {
	})
public class EsReaderWithScroll extends AbstractRdbReader {
	// Either borrowed from the connIn row, in which case it is not closed here, or built locally
	// and closed in finishOperate.
	protected RestHighLevelClient client;
	// Set only from the connIn row; stays null in reports when the client is built locally.
	protected String dbType;
	protected String indexName;
	protected AuthSettingsService authSettingsService;
	protected StructureCollectionMetadata structureCollectionMetadata;
	// Holds the parsed DSL for the first page, then is replaced by a body that carries only the
	// scroll keep-alive and id.
	protected Map dslMap;
	protected Gson gson = new Gson();
	// True until handleHits runs once; innerOperateDsl and makeQueryUrl read it to choose between
	// a first search on the index and a scroll continuation.
	protected boolean firstSearch = true;
	// Overwritten by each search response and cleared by delScroll.
	protected String scroll_id;

	public EsReaderWithScroll(FlowNodeMetadata flowNodeMetadata, FlowNode parent, EngineContext engineContext) {
		super(flowNodeMetadata, parent, engineContext);
	}

	// In SQL mode the structure mappings are not loaded here; loadColumnSetFromParameters loads
	// them lazily if they are still null.
	protected void presetAttributes(GroupParameter parameters) {
		super.presetAttributes(parameters);
		authSettingsService = (AuthSettingsService) getEngineContext().lookupService(AuthSettingsService.class);
		indexName = this.parameters.getParameterValue("tableName", "");
		if(!sqlMode) {
			structureCollectionMetadata = AbstractSemiStructedReaderDescriptor
				.loadStructureMappings((GroupParameter) this.parameters.getParameter("structureMappings"));
		}
	}

	// Requires exactly two inputs and one output, and assigns the inputs by port name rather than
	// by position.
	protected void checkPorts() {
		if (inputPorts.size() != 2)
			throw new IllegalArgumentException(String.format("Operator '%s' should has 2 input port!", alias));
		for (FlowPort flowPort : inputPorts) {
			if (flowPort.getName().equals("connIn")) {
				inputPort = (OyezInputPort) flowPort;
				continue;
			}
			if (flowPort.getName().equals("ctxIn")) {
				ctxIn = (OyezInputPort) flowPort;
				continue;
			}
		}
		if (outputPorts.size() != 1)
			throw new IllegalArgumentException(String.format("Operator '%s' should has only 1 output port!", alias));
		outputPort = (OyezOutputPort) outputPorts.iterator().next();
	}

	protected void innerOperate() {
		initializeClient();
		// With context variables, each ctxIn row yields its own query and a complete read.
		if(!contextVariableMap.isEmpty()) {			
			PlRowSet rowSet = (PlRowSet) ctxIn.read();
			bindContextVariableIndexes(rowSet.getColumnSetMetadata());
			for (Object[] row : rowSet.getRows()) {
				String newSql = VariableUtils.replaceContextVariables(ql, packContextMap(row));
				getEngineContext().log(alias, Level.INFO,
					String.format("index is %s,sql is %s", indexName, newSql), null);
				if (sqlMode) {
					innerOperateSql(newSql);
				} else {
					innerOperateDsl(newSql);
					// The scroll is released after each row, so the next row's search does not
					// reuse the previous scroll id.
					delScroll();
				}
				firstSearch = true;
			}
		} else {
			getEngineContext().log(alias, Level.INFO,
				String.format("index is %s,sql is %s", indexName, ql), null);
			if (sqlMode) {
				innerOperateSql(ql);
			} else {
				// No delScroll here; finishOperate releases the scroll in DSL mode.
				innerOperateDsl(ql);
			}
		}		
	}

	// Writes full batches as they fill and the remainder with the last row. With batch size 3 and
	// 7 rows, rows 1–3 and 4–6 go out as batches and row 7 goes alone; with no rows nothing is
	// written and 0 is reported. A termination break drops the unwritten partial batch.
	protected void innerOperateSql(String sql) {
		PlRowSet plRowSet;
		try {
			plRowSet = ElasticSearchUtils.getData(client, indexName, sql);
		} catch (IOException e) {
			getEngineContext().log(alias, Level.ERROR,
					String.format("sql query failed!index is %s, sql is %s", indexName, sql), null);
			throw new OperationRuntimeException(OperatorsI18nMessageResource.format(
					"01001000.msg", alias, getId()), e);
		}
		ColumnSetMetadata columnSetMetadata = new GeneralColumnSetMetadata(plRowSet.getColumnSetMetadata());
		PlRowSet rowset = createRowSet(columnSetMetadata);
		List<Object[]> rows = plRowSet.getRows();
		int i = 0;
		int position = 0;
		for (Object[] row : rows) {
			if (getEngineContext().isTermination())
				break;
			// position is compared before it is incremented, so the test is true only for the
			// final row.
			if (position++ == rows.size() - 1) {
				rowset.addRow(row);
				if (rowset.getRowsCount() > 0)
					outputPort.write(rowset);
			} else {
				rowset.addRow(row);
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

	// Pages until a page returns fewer rows than the batch size. With batch 1000 and 2500 hits,
	// pages of 1000, 1000 and 500 are written and 2500 is reported; with exactly 2000 hits, an
	// empty third page is also written.
	protected void innerOperateDsl(String dsl) {
		dslMap = gson.fromJson(dsl, Map.class);
		int totalSize = 0;
		ColumnSetMetadata columnSetMetadata = loadColumnSetFromParameters();
		for (int i = 0; i < 1000000000; i += getEngineContext().getRowBatchSize()) {
			if (!firstSearch) {
				dslMap = new HashMap();
				// The scroll context is kept alive for five minutes between page requests.
				dslMap.put("scroll", "5m");
				dslMap.put("scroll_id", scroll_id);
			} else {			
				// The first request adds the batch size to the user's DSL so that each scroll page
				// matches a row batch.
				dslMap.put("size", getEngineContext().getRowBatchSize());
			}
			PlRowSet plRowSet = handleHits(columnSetMetadata, search(gson.toJson(dslMap), indexName));
			totalSize += plRowSet.getRowsCount();
			outputPort.write(plRowSet);
			if(plRowSet.getRows().size() < getEngineContext().getRowBatchSize()) {
				break;
			}
		}
		firstSearch = true;
		reportIOAction(columnSetMetadata, totalSize);		
	}	

	// Without context variables this returns true only while the client is still null, which holds
	// only before the first run initializes it.
	protected boolean isReady() {
		// A client handed on by connIn is waited for.
		if (client == null && inputPort.getFromConnections().size() > 0 && !inputPort.isReady()) {
			return false;
		}
		if (contextVariableMap.size() > 0) {
			return ctxIn.isReady();
		} else {
			return client == null;
		}
	}

	protected PlRowSet handleHits(ColumnSetMetadata columnSetMetadata, JsonArray hitArray) {
		// Clearing the flag here makes the next request in innerOperateDsl a scroll continuation.
		firstSearch = false;
		PlRowSet plRowSet = new GeneralPlRowSet(name, new GeneralColumnSetMetadata(columnSetMetadata));
		InnerDataListener dataListener = new InnerDataListener(plRowSet);
		StructureDataFlatter dataFlatter = createDataFlatter();
		dataFlatter.setDataListener(dataListener);
		for (int i = 0; i < hitArray.size() && !getEngineContext().isTermination(); i++) {
			JsonObject jsonObject = hitArray.get(i).getAsJsonObject();
			JsonObject source = jsonObject.get("_source").getAsJsonObject();
			EntityMap entityMap = new EntityMapImpl();
			// Each hit's _id, and its _score when present and non-null, are added into _source so
			// that mappings can refer to them alongside the document fields.
			source.addProperty("_id", jsonObject.get("_id").getAsString());
			JsonElement score = jsonObject.get("_score");
			if (score != null && !score.isJsonNull()) {
				source.addProperty("_score", score.getAsBigDecimal());
			}
			// The document is exposed to the flatter under the entity name "o"; the listener turns
			// each flattened result into a row of plRowSet.
			entityMap.putEntity("o", source);
			try {
				dataFlatter.structure(entityMap);
			} catch (Exception e) {
				throw new OperationRuntimeException(OperatorsI18nMessageResource.format(
						"01001000.msg", alias, getId()), e);
			}
		}
		return plRowSet;
	}
	
	// Sends the DSL as the body of a GET request; any failure, including a response without
	// _scroll_id or hits, is logged with the DSL and rethrown.
	private JsonArray search(String dsl, String tempIndex) {	
		Properties properties = new Properties();
		String queryUrl = makeQueryUrl(new String[] {tempIndex}, properties);
		Request request = new Request("GET", queryUrl);
		request.setJsonEntity(dsl);				
		Response response = null;
		try {
			response = client.getLowLevelClient().performRequest(request);
			String data = EntityUtils.toString(response.getEntity());
	        JsonObject root = JsonParser.parseReader(new StringReader(data)).getAsJsonObject();
	        scroll_id = root.get("_scroll_id").getAsString();
	        JsonObject hits = root.get("hits").getAsJsonObject();
	        return hits.getAsJsonArray("hits");
		} catch (Exception e) {
			getEngineContext().log(alias, Level.ERROR,
				String.format("dsl query failed! dsl is %s", dsl), null);
			throw new OperationRuntimeException(OperatorsI18nMessageResource.format(
					"01001000.msg", alias, getId()), e);
		}
	}

	// For an index named logs, the first URL is "/logs/_search?scroll=5m"; later calls return
	// "/_search/scroll/". search passes an empty Properties object, so nothing is appended.
	protected String makeQueryUrl(String[] indexes, Properties queryProps) {
		StringBuilder sbuf = new StringBuilder();
		if (!firstSearch) {
			sbuf.append("/_search");
			sbuf.append("/scroll/");
		} else {
			sbuf.append("/").append(indexes[0]);		
			sbuf.append("/_search");
			sbuf.append("?scroll=5m");
		}		
		assembleUrlProperties(sbuf, queryProps);
		return sbuf.toString();
	}
	
	// Each entry is added as "&key=value" in the iteration order of the Properties object.
	protected static void assembleUrlProperties(StringBuilder sbuf, Properties queryProps) {
		for (Map.Entry<Object, Object> entry : queryProps.entrySet()) {
			sbuf.append("&").append(entry.getKey());
			sbuf.append("=").append(entry.getValue());
		}
	}

	// Columns come from the structure mappings, and the data type comes from the output port.
	protected ColumnSetMetadata loadColumnSetFromParameters() {
		ColumnSetMetadata columnSetMetadata = new GeneralColumnSetMetadata(outputPort.getFlowDataType());
		if (structureCollectionMetadata == null) {
			structureCollectionMetadata = AbstractSemiStructedReaderDescriptor
				.loadStructureMappings((GroupParameter) parameters.getParameter("structureMappings"));
		}
		columnSetMetadata.setColumns(AbstractSemiStructedReaderDescriptor.trans2ColumnMetadatas(structureCollectionMetadata));
		return columnSetMetadata;
	}

	protected void reportIOAction(ColumnSetMetadata columnSetMetadata, int count) {
		// The index name is reported as the table, with -1 as the final argument.
		super.reportIOAction(null, IOType.INPUT, MediaType.TABLE, dbType, String.format("%s", indexName), columnSetMetadata, count, -1L);
	}	

	// A new flatter is built for each page; a MoqlException is turned into a message naming the
	// operand it failed on.
	protected StructureDataFlatter createDataFlatter() {
		try {
			return new JsonFlatter(structureCollectionMetadata);
		} catch (MoqlException e) {
			String operand = MoqlExceptionHelper.extractOperand(e.getMessage());
			throw new OperationRuntimeException(OperatorsI18nMessageResource.format(
					"01001100.msg", alias, operand));
		}
	}

	// Sends the DELETE request for the current scroll; an IOException is ignored, and the id is
	// cleared in finally so that repeated calls do nothing.
	protected void delScroll() {
		if (scroll_id == null) {
			return;
		}
		HttpEntity entity = new NStringEntity("{\"scroll_id\":\"" + scroll_id + "\"}", ContentType.APPLICATION_JSON);
		Request request = new Request("DELETE", "/_search/scroll");
		request.setEntity(entity);
		try {
			client.getLowLevelClient().performRequest(request);
		} catch (IOException e) {
			
		} finally {
			scroll_id = null;
		}
	}
	
	// Synchronized and idempotent. A connIn row supplies dbType in column 1 and the client in
	// column 3, and only the first row is read.
	protected synchronized void initializeClient() {
		if (client != null)
			return;		
		if (inputPort != null && !inputPort.getFromConnections().isEmpty()) {
			PlRowSet rowSet = (PlRowSet) inputPort.read();
			Object[] row = rowSet.getRow(0);
			dbType = (String) row[1];
			client = (RestHighLevelClient) row[3];
		} else {
			client = EsUtils.buildClient(settingsService, authSettingsService, settingServiceParameter, alias);
		}
	}

	protected void finishOperate(RunningState state, String errMsg) {
		super.finishOperate(state, errMsg);
		// In DSL mode the scroll is released before the client is closed. A client taken from
		// connIn is left open for its owner.
		if (client != null) {
			if(!sqlMode)
				delScroll();
			if (inputPort == null || inputPort.getFromConnections().isEmpty()) {
				try {
					getEngineContext().log(alias, Level.INFO, "close client", null);
					client.close();
				} catch (IOException e) {
				} finally {
					client = null;
				}
			}
		}		
	}
	

	// Collects rows produced by the flatter into the row set it was given.
	protected static class InnerDataListener implements DataListener<Pair<String, Object>> {
		protected PlRowSet plRowSet;

		public InnerDataListener(PlRowSet plRowSet) {
			this.plRowSet = plRowSet;
		}

		@Override
		public void onData(Pair<String, Object> data) {
			// Single pairs are rejected, so rows are accepted only as whole lists.
			throw new UnsupportedOperationException("");
		}

		/**
		 * Values fill the row in list order. The row length is the column count, so missing pairs
		 * leave trailing nulls, and extra pairs overflow the array.
		 */
		public void onData(List<Pair<String, Object>> rows) {
			Object[] row = new Object[plRowSet.getColumnSetMetadata().getColumns().size()];
			int i = 0;
			for (Pair<String, Object> pair : rows) {
				row[i++] = pair.getValue();
			}
			plRowSet.addRow(row);
		}

		public PlRowSet getPlRowSet() {
			return plRowSet;
		}

	}

}

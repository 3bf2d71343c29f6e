/*
 * Sends a list of texts with a query to a rerank endpoint and turns the JSON reply into pairs of
 * text index and relevance score. presetAttributes fills the shared modelParamMap with model,
 * query, top_n and max_chunks_per_doc, and records topN. preDealRequestParams relies on that: it
 * copies the map for each call, adds the documents and resolves a top_n of 0. isValidate rejects
 * replies that carry an error message, and rankTexts reads the results array.
 */
package org.gardavan.oyez.op.moo.rank.txt;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.RequestBuilder;
import org.gardavan.base.lang.Pair;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.moo.exception.InvokeMooException;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.util.http.HttpRequestHeaderHelper;

/**
 * Operator that reranks texts against a query through the Cohere rerank API.
 **/
@OpDefiner(name = "CohereTextRerank", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", tags = {}, inputPorts = {
		@Port(name = "dataIn", flowDataType = "/", option = true) }, outputPorts = {
				@Port(name = "dataOut", flowDataType = "/", option = true) }, parameters = "<parameters/>", compoxes = {})
public class CohereTextRerank extends WebTextRank {
	public static final String REQUEST_URL = "https://api.cohere.ai/v1/rerank";

	public static final String PARAM_DOCUMENTS = "documents";

	protected String model;
	// Stays 0 when the top_n parameter is unset; preDealRequestParams reads it to choose whether
	// to send the text count instead.
	protected int topN = 0;

	public CohereTextRerank(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
		requestUrl = REQUEST_URL;
	}

	@Override
	protected void presetAttributes(GroupParameter groupParameter) {
		super.presetAttributes(groupParameter);

		// Removed from the model parameters so it is not sent under the key modelName; it goes out
		// as "model" instead.
		model = (String)modelParamMap.remove("modelName");
		if (model != null) {
			modelParamMap.put("model", model);
		}

		modelParamMap.put("query", groupParameter.getParameterValue("query"));
		// An unset top_n is stored as 0 in the shared map; the per-request copy overwrites it.
		topN = groupParameter.getParameterValueAsInt("top_n", 0);
		modelParamMap.put("top_n", topN);
		// Without a configured value, one chunk per document is requested.
		int maxChunksPerDoc = groupParameter.getParameterValueAsInt("max_chunks_per_doc", 1);
		modelParamMap.put("max_chunks_per_doc", maxChunksPerDoc);

	}

	@Override
	protected void isValidate(String type, Object response) {
		JsonObject jo = (JsonObject)response;
		// Any reply with a "message" field is treated as a failure, and that text becomes the
		// InvokeMooException message.
		JsonPrimitive error = (JsonPrimitive)jo.get("message");
		if (error == null) {
			return;
		}
		String msg = error.getAsString();
		throw new InvokeMooException(msg);
	}

	@Override
	protected Map<String, Object> preDealRequestParams(List<String> texts, Map<String, Object> map) {
		// Working on a copy keeps per-call documents and top_n out of the shared modelParamMap.
		// For example, with topN 0 and 3 texts, this request sends top_n 3.
		Map<String, Object> requestParams = new HashMap<>(map);
		// top_n of 0 means all documents are returned
		if (topN == 0) {
			requestParams.put("top_n", texts.size());
		}
		requestParams.put(PARAM_DOCUMENTS, texts.toArray());

		return requestParams;
	}

	@Override
	protected void initializeHeaderMap() {
		headerMap.put(HttpHeaders.AUTHORIZATION, String.format("Bearer %s", authSettings.getAccessToken()));
		headerMap.put(HttpHeaders.CONTENT_TYPE, "application/json;charset=utf-8");
		headerMap.put(HttpHeaders.CONNECTION, "keep-alive");
		HttpRequestHeaderHelper.prepareRequestHeaders(headerMap);
	}

	@Override
	protected void reportBankSlip(Object result) {
	}

	@Override
	protected List<Pair<Integer, Double>> rankTexts(Object response) {
		List<Pair<Integer, Double>> rankedTexts = new LinkedList<>();
		JsonObject jo = (JsonObject)response;

		JsonArray datArray = jo.getAsJsonArray("results");
		if (datArray.size() == 0) {
			return rankedTexts;
		}
		// Each pair keeps the item's "index", which is the text's position in the submitted list,
		// so callers can map scores back; list order follows the reply.
		for (int i = 0; i < datArray.size(); ++i) {
			JsonObject item = (JsonObject)datArray.get(i);
			Pair<Integer, Double> pair = new Pair<>(item.get("index").getAsInt(),
					item.get("relevance_score").getAsDouble());
			rankedTexts.add(pair);
		}

		return rankedTexts;
	}

	@Override
	protected RequestBuilder getRequestBuilder() {
		return RequestBuilder.post();
	}

}

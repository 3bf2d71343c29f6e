/*
 * Sends one text value from a flow row to the DashScope text-embedding service and returns the
 * resulting vector. presetAttributes moves the model name out of modelParamMap and adds text_type.
 * preDealRequestParams then builds a JSON body from the chosen column's text. After the reply,
 * isValidate checks for an error object, extractEmbeddings reads the vector and reportBankSlip
 * forwards the total token count.
 */
package org.gardavan.oyez.op.moo.embedding.txt;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.RequestBuilder;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.moo.exception.InvokeMooException;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.util.http.HttpRequestHeaderHelper;

@OpDefiner(name = "AliDashScopeTextEmbedding", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", tags = {}, inputPorts = {
		@Port(name = "dataIn", flowDataType = "/", option = true) }, outputPorts = {
		@Port(name = "embeddingOut", flowDataType = "/embedding/txt", option = true) }, parameters = "<parameters/>", compoxes = {})
public class AliDashScopeTextEmbedding extends WebTextEmbedding {
	public final static String REQUEST_URL = "https://dashscope.aliyuncs.com/api/v1/services/embeddings/text-embedding/text-embedding";

	public static final String PARAM_TEXT_TYPE = "text_type";
	public static final String PARAM_TEXTS = "texts";
	public static final String PARAM_MODEL = "model";
	public static final String PARAM_INPUT = "input";
	public static final String PARAM_PARAMS = "parameters";

	// Set in presetAttributes from the removed modelName entry. It is used as the body's model
	// field and in buildRequestParams.
	protected String model;

	public AliDashScopeTextEmbedding(FlowNodeMetadata operatorMetadata,
			FlowNode parent, EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
		requestUrl = REQUEST_URL;
	}

	@Override
	protected void presetAttributes(GroupParameter groupParameter) {
		super.presetAttributes(groupParameter);

		// Removing the key keeps the model name out of the parameters object, which is built from
		// the rest of modelParamMap.
		model = (String) modelParamMap.remove("modelName");
		// text_type defaults to document when the group gives no value.
		modelParamMap.put(PARAM_TEXT_TYPE,
				groupParameter.getParameterValue(PARAM_TEXT_TYPE,
						"document"));
	}

	@Override
	protected Map<String, String> buildRequestParams(
			Map<String, Object> requestParams) {
		// Puts the model name back under the modelName key that presetAttributes removed from
		// modelParamMap.
		Map<String, String> reqParams = new HashMap<String, String>();
		reqParams.put("modelName", model);
		return reqParams;
	}

	@Override
	protected void isValidate(String url, Object response) {
		JsonObject jo = (JsonObject) response;

		// Failure here is signalled by an error object, unlike the code field the generation
		// operators check. Its message becomes the InvokeMooException.
		JsonObject error = (JsonObject) jo.get("error");
		if (error == null) {
			return;
		}
		String msg = error.get("message").getAsString();
		throw new InvokeMooException(msg);
	}

	@Override
	protected Map<String, Object> preDealRequestParams(Object[] objects,
			Map<String, Object> params) {
		Map<String, Object> requestParams = new HashMap<String, Object>();
		requestParams.put(PARAM_MODEL, model);
		Map<String, Object> contentMap = new HashMap<String, Object>();
		// Only the value at columnIndex is sent, as a one-element texts array. String.valueOf
		// turns a null cell into the text "null".
		contentMap.put(PARAM_TEXTS, new String[] { String
				.valueOf(objects[columnIndex]) });
		requestParams.put(PARAM_INPUT, contentMap);
		requestParams.put(PARAM_PARAMS, params);

		return requestParams;
	}

	@Override
	protected void initializeHeaderMap() {
		headerMap.put("Authorization",
				String.format("Bearer %s", authSettings.getAccessToken()));
		headerMap.put("Content-Type",
				"application/json;charset=utf-8");
		headerMap.put("Connection", "keep-alive");
		HttpRequestHeaderHelper.prepareRequestHeaders(headerMap);
	}

	@Override
	protected void reportBankSlip(Object result) {
		JsonObject jo = (JsonObject) result;

		JsonObject usage = jo.getAsJsonObject("usage");
		// Only total_tokens is reported, under textEmbedding.total, with the service id.
		BigDecimal input = usage.get("total_tokens").getAsBigDecimal();
		getEngineContext().reportBankSlip(id,
				authSettingsServiceParameter.getServiceId(),
				"textEmbedding.total", input, null);
	}

	@Override
	protected List<float[]> extractEmbeddings(Object response) {
		List<float[]> embeddings = new LinkedList<float[]>();

		JsonObject jo = (JsonObject) response;
		JsonObject output = (JsonObject) jo.get("output");
		JsonArray datArray = output.getAsJsonArray("embeddings");
		// An empty embeddings array gives an empty list. Otherwise only the first entry is read,
		// so the list never holds more than one vector.
		if (datArray.size() == 0) {
			return embeddings;
		}

		JsonObject embeddingObj = (JsonObject) datArray.get(0);
		JsonArray jsonEmbedding = embeddingObj.get("embedding")
				.getAsJsonArray();

		// Each JSON number is narrowed to float, so [0.12, -0.5] becomes a float[2] in the same
		// order.
		float[] embedding = new float[jsonEmbedding.size()];
		for (int i = 0; i < jsonEmbedding.size(); i++) {
			embedding[i] = jsonEmbedding.get(i).getAsFloat();
		}

		embeddings.add(embedding);
		return embeddings;
	}

	@Override
	protected RequestBuilder getRequestBuilder() {
		return RequestBuilder.post();
	}
}

/*
 * Sends a single prompt to the DashScope text-generation service in plain-text result mode and
 * returns the generated text. presetAttributes fixes the model and the sampling parameters, and
 * preDealRequestParams wraps the prompt and those parameters into the request body. After the
 * reply, isValidate raises on an error code, extractTexts reads output.text and reportBankSlip
 * forwards input and output token counts. countTokens and getMaxContextLength supply a rough size
 * estimate and a per-model limit.
 */
package org.gardavan.oyez.op.moo.generator.txt;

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

@OpDefiner(name = "AliDashScopeTextGenerator", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", tags = {}, inputPorts = {
		@Port(name = "promptIn", flowDataType = "/prompt", option = true) }, outputPorts = {
		@Port(name = "dataOut", flowDataType = "/textGen", option = true) }, parameters = "<parameters></parameters>", compoxes = {})
public class AliDashScopeTextGenerator extends WebTextGenerator {
	public final static String REQUEST_URL = "https://dashscope.aliyuncs.com/api/v1/services/aigc/text-generation/generation";

	public static final String PARAM_MODEL = "model";
	public static final String PARAM_RESULT_FORMAT = "result_format";
	public static final String PARAM_MAX_TOKENS = "max_tokens";
	public static final String PARAM_STOP = "stop";
	public static final String PARAM_INPUT = "input";
	public static final String PARAM_PARAMS = "parameters";
	// Set by presetAttributes. getMaxContextLength calls equals on it, so it must be set before
	// that runs.
	protected String model;

	public AliDashScopeTextGenerator(FlowNodeMetadata operatorMetadata,
			FlowNode parent, EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
		requestUrl = REQUEST_URL;
	}

	@Override
	protected void presetAttributes(GroupParameter groupParameter) {
		super.presetAttributes(groupParameter);

		// Taking modelName out of modelParamMap keeps it out of the parameters object. It is sent
		// only as the top-level model field.
		model = (String) modelParamMap.remove("modelName");

		// top_p and enable_search come from the passed groupParameter, and the rest come from the
		// inherited parameters field.
		modelParamMap.put("top_p",
				groupParameter.getParameterValueAsDouble("top_p", 0.5d));
		modelParamMap.put("top_k",
				parameters.getParameterValueAsInt("top_k", 50));
		modelParamMap.put("seed",
				parameters.getParameterValueAsInt("seed", 1234));
		modelParamMap.put(PARAM_MAX_TOKENS,
				parameters.getParameterValueAsInt("max_new_tokens", 1500));
		modelParamMap.put("repetition_penalty", parameters
				.getParameterValueAsDouble("repetition_penalty", 1.0d));

		// With the empty default, the stop key is not added at all.
		String stopWords = parameters.getParameterValue("stopWords", "");
		if (!stopWords.isEmpty()) {
			modelParamMap.put(PARAM_STOP, stopWords);
		}

		modelParamMap.put("enable_search",
				groupParameter.getParameterValueAsBoolean("enable_search",
						false));

		// The text format is paired with extractTexts, which reads output.text. The conversation
		// operator asks for the message format instead.
		modelParamMap.put(PARAM_RESULT_FORMAT, "text");
	}

	@Override
	protected Map<String, String> buildRequestParams(
			Map<String, Object> requestParams) {
		return null;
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
	protected Map<String, Object> preDealRequestParams(String prompt,
			int tokens, Map<String, Object> llmParams) {
		// Body is {model, input: {prompt}, parameters: llmParams}.
		Map<String, Object> requestParams = new HashMap<>();
		requestParams.put(PARAM_MODEL, model);
		Map<String, String> promptMap = new HashMap<>();
		promptMap.put("prompt", prompt);
		requestParams.put(PARAM_INPUT, promptMap);
		requestParams.put(PARAM_PARAMS, llmParams);

		return requestParams;
	}

	@Override
	protected void isValidate(String url, Object response) {
		JsonObject jo = (JsonObject) response;
		// A reply without a code field counts as success. Otherwise its message text is thrown as
		// an InvokeMooException.
		if (jo.get("code") == null) {
			return;
		}

		String msg = jo.get("message").getAsString();
		throw new InvokeMooException(msg);
	}

	@Override
	protected List<String> extractTexts(Object result) {
		List<String> texts = new LinkedList<>();

		JsonObject jo = (JsonObject) result;
		JsonObject output = jo.getAsJsonObject("output");
		// Each reply yields exactly one string. A reply lacking output or text fails here rather
		// than returning an empty list.
		texts.add(output.get("text").getAsString());

		return texts;
	}

	@Override
	protected void reportBankSlip(Object result) {
		JsonObject jo = (JsonObject) result;

		JsonObject usage = jo.getAsJsonObject("usage");
		// Input and output counts are reported separately under textGenerator.input and
		// textGenerator.output, each with the service id.
		BigDecimal input = usage.get("input_tokens").getAsBigDecimal();
		getEngineContext().reportBankSlip(id,
				authSettingsServiceParameter.getServiceId(),
				"textGenerator.input", input, null);

		BigDecimal output = usage.get("output_tokens").getAsBigDecimal();
		getEngineContext().reportBankSlip(id,
				authSettingsServiceParameter.getServiceId(),
				"textGenerator.output", output, null);
	}

	// rough estimate: about three characters per token
	@Override
	protected int countTokens(String prompt) {
		// Integer division truncates, so a 100-character prompt counts as 33 tokens and a
		// 2-character one as 0.
		return prompt.length() / 3;
	}

	@Override
	protected int getMaxContextLength() {
		// Exact, case-sensitive match. Three names get 6000, one gets 30000, and every other name
		// gets 28000.
		if (model.equals("qwen-turbo") || model.equals("qwen-max")
				|| model.equals("qwen-max-1201")) {
			return 6000;
		}
		if (model.equals("qwen-plus")) {
			return 30000;
		}
		return 28000;
	}

	@Override
	protected RequestBuilder getRequestBuilder() {
		return RequestBuilder.post();
	}
}

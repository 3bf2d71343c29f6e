/*
 * Turns a flow row's prompt into a chat request for the DashScope text-generation service, and
 * turns the JSON reply back into chat messages. presetAttributes runs first and fills model and
 * modelParamMap. preDealRequestParams later nests those parameters beside the model name and the
 * message history. After a reply, isValidate raises on an error code, extractMessages reads the
 * choices and reportBankSlip forwards token usage.
 */
package org.gardavan.oyez.op.moo.conversation;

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
import org.gardavan.moo.opa.LLMMessage;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.util.http.HttpRequestHeaderHelper;

@OpDefiner(name = "AliDashScopeConversation", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", tags = {}, inputPorts = {
		@Port(name = "promptIn", flowDataType = "/prompt", option = true) }, outputPorts = {
				@Port(name = "dataOut", flowDataType = "/textGen", option = true) }, parameters = "<parameters></parameters>", compoxes = {})
public class AliDashScopeConversation extends WebConversation {
	public final static String REQUEST_URL = "https://dashscope.aliyuncs.com/api/v1/services/aigc/text-generation/generation";

	public static final String PARAM_MODEL = "model";
	public static final String PARAM_RESULT_FORMAT = "result_format";
	public static final String PARAM_MAX_TOKENS = "max_tokens";
	public static final String PARAM_STOP = "stop";
	public static final String PARAM_INPUT = "input";
	public static final String PARAM_PARAMS = "parameters";
	// Set by presetAttributes. getMaxContextLength calls equals on it, so presetAttributes must
	// run before that.
	protected String model;

	public AliDashScopeConversation(FlowNodeMetadata operatorMetadata,
			FlowNode parent, EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
		requestUrl = REQUEST_URL;
	}

	@Override
	protected void presetAttributes(GroupParameter groupParameter) {
		super.presetAttributes(groupParameter);
		// Removing modelName keeps it out of the parameters object, which is built from the rest
		// of modelParamMap. It is sent only as the top-level model field.
		model = (String) modelParamMap.remove("modelName");

		// top_p and enable_search are read from the passed groupParameter, while the other
		// settings come from the inherited parameters field.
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

		// The default is an empty value, and an empty value leaves the stop key out of the request
		// entirely.
		String stopWords = parameters.getParameterValue("stopWords", "");
		if (!stopWords.isEmpty()) {
			modelParamMap.put(PARAM_STOP, stopWords);
		}

		modelParamMap.put("enable_search",
				groupParameter.getParameterValueAsBoolean("enable_search",
						false));

		// The message format is paired with extractMessages, which reads output.choices[].message
		// from the reply.
		modelParamMap.put(PARAM_RESULT_FORMAT, "message");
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
	protected Map<String, Object> preDealRequestParams(Object[] row,
			Map<String, Object> llmParams) {
		// Column 0 of the row must hold the prompt as a String. buildInputMessages is called
		// before toMessages reads historyMessages.
		String prompt = (String) row[0];
		buildInputMessages(prompt);

		// Resulting body is {model, input: {messages: [...]}, parameters: llmParams}.
		Map<String, Object> preDealRequestParams = new HashMap<>();
		preDealRequestParams.put(PARAM_MODEL, model);
		Map<String, Object> messagesMap = new HashMap<>();
		messagesMap.put("messages", toMessages());
		preDealRequestParams.put(PARAM_INPUT, messagesMap);
		preDealRequestParams.put(PARAM_PARAMS, llmParams);

		return preDealRequestParams;
	}

	// Copies historyMessages in order into role/content maps. An empty history gives an empty
	// list.
	protected List<Map<String, String>> toMessages() {
		List<Map<String, String>> messages = new LinkedList<>();
		for (LLMMessage llmMessage : historyMessages) {
			Map<String, String> msg = new HashMap<String, String>();
			msg.put("role", llmMessage.getRole());
			msg.put("content", llmMessage.getMessage());
			messages.add(msg);
		}

		return messages;
	}

	protected void isValidate(String url, Object response) {
		JsonObject jo = (JsonObject) response;
		// A reply without a code field counts as success. With one, its message text becomes the
		// InvokeMooException.
		if (jo.get("code") == null) {
			return;
		}

		String msg = jo.get("message").getAsString();
		throw new InvokeMooException(msg);
	}

	protected void reportBankSlip(Object result) {
		JsonObject jo = (JsonObject) result;

		JsonObject usage = jo.getAsJsonObject("usage");
		// input_tokens is truncated to an int for adjustUserMessageTokens. It is reported at full
		// precision under conversation.input, and output_tokens under conversation.output.
		BigDecimal input = usage.get("input_tokens").getAsBigDecimal();
		adjustUserMessageTokens(input.intValue());
		getEngineContext().reportBankSlip(id,
				authSettingsServiceParameter.getServiceId(),
				"conversation.input", input, null);

		BigDecimal output = usage.get("output_tokens").getAsBigDecimal();
		getEngineContext().reportBankSlip(id,
				authSettingsServiceParameter.getServiceId(),
				"conversation.output", output, null);
	}

	protected List<LLMMessage> extractMessages(Object response) {
		List<LLMMessage> messages = new LinkedList<>();

		JsonObject jo = (JsonObject) response;
		JsonObject output = jo.getAsJsonObject("output");
		JsonArray choices = (JsonArray) output.get("choices");
		// Builds one LLMMessage per choice, in reply order. An empty choices array gives an empty
		// list.
		for (int i = 0; i < choices.size(); i++) {
			JsonObject choice = (JsonObject) choices.get(i);
			JsonObject msg = (JsonObject) choice.get("message");
			LLMMessage llmMessage = new LLMMessage();
			llmMessage.setRole(msg.get("role").getAsString());
			llmMessage.setMessage(msg.get("content").getAsString());
			messages.add(llmMessage);
		}

		return messages;
	}

	// rough estimate: about three characters per token
	@Override
	protected int countTokens(String prompt) {
		// Integer division truncates, so a 100-character prompt counts as 33 tokens and anything
		// under 3 characters as 0.
		return prompt.length() / 3;
	}

	@Override
	protected int getMaxContextLength() {
		// Exact, case-sensitive match. The three names here get 6000, the next one gets 30000, and
		// every other name gets 28000.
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

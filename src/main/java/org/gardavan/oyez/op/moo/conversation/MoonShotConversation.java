/*
 * Sends chat prompts to the Moonshot chat-completions endpoint as a flow processing node, building
 * on WebConversation's request handling. presetAttributes sets the model, top_p and a default
 * max_tokens once. For each input row, preDealRequestParams turns the prompt and conversation
 * history into a request map with model, messages and a capped max_tokens. isValidate rejects
 * responses carrying an "error" object, reportBankSlip bills the usage counts, and extractMessages
 * pulls out the replies.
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

@OpDefiner(name = "MoonShotConversation", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez",
        tags = {},
        inputPorts = {
                @Port(name = "promptIn", flowDataType = "/prompt", option = true)
        },
        outputPorts = {
                @Port(name = "dataOut", flowDataType = "/textGen", option = true)},
        parameters = "<parameters></parameters>", compoxes = {})
public class MoonShotConversation extends WebConversation {

    public static final String REQUEST_URL = "https://api.moonshot.cn/v1/chat/completions";

    public static final String PARAM_MODEL = "model";
    public static final String PARAM_MAX_TOKENS = "max_tokens";
    public static final String PARAM_MESSAGES = "messages";

    // Sent as the "model" request field and used to pick the context size; it stays null until
    // presetAttributes runs.
    protected String model;

    public MoonShotConversation(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);

        requestUrl = REQUEST_URL;
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        super.presetAttributes(groupParameter);

        // Removing modelName keeps it out of the parameters later merged into each request. This
        // must come before the max_tokens default below, because getMaxContextLength dereferences
        // model.
        model = (String) modelParamMap.remove("modelName");
        modelParamMap.put("top_p", groupParameter.getParameterValueAsDouble("top_p", 0.3d));

        // The default is half the context window, for example 8192 for moonshot-v1-16k.
        // preDealRequestParams later casts this value to Integer when capping it.
        Object maxTokens = parameters.getParameterValueAsInt("max_new_tokens", getMaxContextLength() / 2);
        modelParamMap.put(PARAM_MAX_TOKENS, maxTokens);
    }

    protected Map<String, String> buildRequestParams(Map<String, Object> llmParams) {
        return null;
    }

    // The access token is copied into the Bearer value when this runs, and the body is declared as
    // UTF-8 JSON.
    protected void initializeHeaderMap() {
        headerMap.put("Authorization", String.format("Bearer %s", authSettings.getAccessToken()));
        headerMap.put("Content-Type", "application/json;charset=utf-8");
        headerMap.put("Connection", "keep-alive");
        HttpRequestHeaderHelper.prepareRequestHeaders(headerMap);
    }

    // The prompt is taken from the first column of the row and must be a String.
    // buildInputMessages runs before toMessages, which reads historyMessages, so whatever it
    // records goes into this request. Keys in llmParams override model and messages because putAll
    // comes after them. llmParams must hold an Integer under max_tokens, or the cast and unboxing
    // below fail.
    protected Map<String, Object> preDealRequestParams(Object[] row, Map<String, Object> llmParams) {
        String prompt = (String) row[0];
        // 构建输入消息
        buildInputMessages(prompt);

        // 预处理参数
        Map<String, Object> preDealRequestParams = new HashMap<>();
        preDealRequestParams.put(PARAM_MODEL, model);
        preDealRequestParams.put(PARAM_MESSAGES, toMessages());
        preDealRequestParams.putAll(llmParams);
        // Set after putAll so the max_tokens passed in llmParams is capped by the context size minus
        // the estimated prompt tokens: an 8k model with a 3000-character prompt allows at most
        // 8192 - 1000 = 7192.
        preDealRequestParams.put(PARAM_MAX_TOKENS, Math.min((Integer) llmParams.get(PARAM_MAX_TOKENS),
                getMaxContextLength() - countTokens(prompt)));

        return preDealRequestParams;
    }

    // Each history entry becomes a role/content map, kept in history order; an empty history gives
    // an empty list.
    protected List<Map<String, String>> toMessages() {
        List<Map<String, String>> messages = new LinkedList<>();
        for (LLMMessage llmMessage : historyMessages){
            Map<String, String> msg = new HashMap<>();
            msg.put("role", llmMessage.getRole());
            msg.put("content", llmMessage.getMessage());
            messages.add(msg);
        }

        return messages;
    }

    // A response without an "error" member passes; otherwise its error message is thrown as an
    // InvokeMooException.
    protected void isValidate(String text, Object result) {
        JsonObject jo = (JsonObject) result;
        if (jo.get("error") == null) {
            return;
        }

        JsonObject jerr = (JsonObject) jo.get("error");
        String msg = jerr.get("message").getAsString();
        throw new InvokeMooException(msg);
    }

    // The prompt, completion and total counts from "usage" are billed under three separate keys
    // for this node's id and service. The prompt count is also passed to adjustUserMessageTokens.
    protected void reportBankSlip(Object result) {
        JsonObject jo = (JsonObject) result;
        JsonObject usage = jo.getAsJsonObject("usage");

        BigDecimal input = usage.get("prompt_tokens").getAsBigDecimal();
        // 记录prompt_tokens
        adjustUserMessageTokens(input.intValue());
        getEngineContext().reportBankSlip(id, authSettingsServiceParameter.getServiceId(),
                "conversation.input", input, null);

        BigDecimal output = usage.get("completion_tokens").getAsBigDecimal();
        getEngineContext().reportBankSlip(id, authSettingsServiceParameter.getServiceId(),
                "conversation.output", output, null);

        BigDecimal total = usage.get("total_tokens").getAsBigDecimal();
        getEngineContext().reportBankSlip(id, authSettingsServiceParameter.getServiceId(),
                "conversation.total", total, null);
    }

    // Yields one message per entry of "choices", in response order. Each choice needs a message
    // object with string role and content.
    protected List<LLMMessage> extractMessages(Object result) {
        List<LLMMessage> messages = new LinkedList<>();
        JsonObject jo = (JsonObject) result;

        JsonArray choices = (JsonArray) jo.get("choices");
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

    // Estimates one token per three characters, rounded down: a 10-character prompt counts as 3,
    // and fewer than 3 characters count as 0.
    protected int countTokens(String prompt) {
        return prompt.length() / 3;
    }

    // Matches the model name exactly; any other name gets 32768. A null model throws
    // NullPointerException.
    protected int getMaxContextLength() {
        if (model.equals("moonshot-v1-8k")) {
            return 8192;
        }

        if (model.equals("moonshot-v1-16k")) {
            return 16384;
        }

        return 32768;
    }

    // Requests are sent as POST.
    protected RequestBuilder getRequestBuilder() {
        return RequestBuilder.post();
    }
}

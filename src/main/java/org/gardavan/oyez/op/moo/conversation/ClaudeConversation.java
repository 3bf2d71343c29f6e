/*
 * Builds requests for the Anthropic Messages endpoint from prompt rows and turns the JSON replies
 * back into chat messages, filling in the hooks of WebConversation. presetAttributes seeds the
 * shared history with a greeting and moves the model name out of the shared parameter map.
 * preDealRequestParams then adds each prompt to that history and sends the whole history together
 * with the model settings. Replies are checked by isValidate, split into messages by
 * extractMessages, and billed by reportBankSlip, while countTokens and getMaxContextLength give
 * the size figures the base class works with.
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

@OpDefiner(name = "ClaudeConversation", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", tags = {}, inputPorts = {@Port(name = "promptIn", flowDataType = "/prompt", option = true)}, outputPorts = {
        @Port(name = "dataOut", flowDataType = "/textGen", option = true)},
        parameters = "<parameters></parameters>", compoxes = {})

public class ClaudeConversation extends WebConversation {
    public static final String REQUEST_URL = "https://api.anthropic.com/v1/messages";

    public static final String PARAM_MODEL = "model";

    public static final String PARAM_MAX_TOKENS = "max_tokens";

    public static final String PARAM_STOP = "stop_sequences";

    protected String model;

    public ClaudeConversation(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        this.requestUrl = REQUEST_URL;
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        // The greeting is added before super.presetAttributes runs, so it is the first entry in
        // historyMessages and goes out ahead of every prompt.
        addHistoryMessage(buildUserMessage("Hello, Claude"));
        super.presetAttributes(groupParameter);
        // modelName is removed, not just read, so it is sent once under the model key rather than
        // again among the settings copied in by preDealRequestParams.
        this.model = (String) this.modelParamMap.remove("modelName");

        // top_p is sent only when set to something other than its default 0, and top_k below only
        // when above 1, so the defaults leave both keys out of the request.
        double topP = groupParameter.getParameterValueAsDouble("top_p", 0D);
        if (topP != 0D) {
            this.modelParamMap.put("top_p", topP);
        }

        int topK = groupParameter.getParameterValueAsInt("top_k", 1);
        if (topK > 1) {
            this.modelParamMap.put("top_k", topK);
        }

        // max_tokens is always present; with no max_new_tokens parameter it is 4096.
        this.modelParamMap.put(PARAM_MAX_TOKENS, parameters.getParameterValueAsInt("max_new_tokens", 4096));

        // An empty stopWords string means no stop_sequences key is sent.
        String stopWords = parameters.getParameterValue("stopWords", "");
        if (!stopWords.isEmpty()) {
            this.modelParamMap.put(PARAM_STOP, stopWords);
        }
    }

    @Override
    protected Map<String, String> buildRequestParams(Map<String, Object> requestParams) {
        return null;
    }

    @Override
    protected void initializeHeaderMap() {
        this.headerMap.put("x-api-key", this.authSettings.getAccessToken());
        this.headerMap.put("anthropic-version", "2023-06-01");
        this.headerMap.put("Content-Type", "application/json;charset=utf-8");
        this.headerMap.put("Connection", "keep-alive");
        HttpRequestHeaderHelper.prepareRequestHeaders(this.headerMap);
    }

    @Override
    protected Map<String, Object> preDealRequestParams(Object[] row, Map<String, Object> llmParams) {
        // Only the first column of the row is the prompt; buildInputMessages must add it to
        // history before toMessages reads that history.
        String prompt = (String) row[0];
        buildInputMessages(prompt);

        Map<String, Object> preDealRequestParams = new HashMap<String, Object>();
        preDealRequestParams.put(PARAM_MODEL, this.model);

        preDealRequestParams.put("messages", toMessages());
        // llmParams is merged last, so a key there named model or messages would replace the
        // values set above.
        preDealRequestParams.putAll(llmParams);

        return preDealRequestParams;
    }

    // Copies each history message, in order, into a role/content map; the content is sent as a
    // plain string.
    protected List<Map<String, String>> toMessages() {
        List<Map<String, String>> messages = new LinkedList<Map<String, String>>();
        for (LLMMessage llmMessage : this.historyMessages) {
            Map<String, String> msg = new HashMap<String, String>();
            msg.put("role", llmMessage.getRole());
            msg.put("content", llmMessage.getMessage());
            messages.add(msg);
        }

        return messages;
    }

    @Override
    protected void isValidate(String url, Object response) {
        // A reply with no error member passes; otherwise the text of error.message becomes the
        // message of the InvokeMooException.
        JsonObject json = (JsonObject) response;
        if (json.get("error") == null) {
            return;
        }

        JsonObject error = (JsonObject) json.get("error");
        String msg = error.get("message").getAsString();
        throw new InvokeMooException(msg);
    }

    // The input token count from usage goes to adjustUserMessageTokens and is reported as
    // conversation.input, and the output count as conversation.output, both under this node's id
    // and the configured service id.
    protected void reportBankSlip(Object result) {
        JsonObject json = (JsonObject) result;
        JsonObject usage = json.getAsJsonObject("usage");

        BigDecimal input = usage.get("input_tokens").getAsBigDecimal();
        adjustUserMessageTokens(input.intValue());
        getEngineContext().reportBankSlip(this.id,
                this.authSettingsServiceParameter.getServiceId(), "conversation.input", input, null);

        BigDecimal output = usage.get("output_tokens").getAsBigDecimal();
        getEngineContext().reportBankSlip(this.id,
                this.authSettingsServiceParameter.getServiceId(), "conversation.output", output, null);
    }

    @Override
    protected List<LLMMessage> extractMessages(Object response) {
        // Each block in content becomes one message, and every message takes the single top-level
        // role of the reply.
        List<LLMMessage> messages = new LinkedList<LLMMessage>();
        JsonObject json = (JsonObject) response;
        String role = json.get("role").getAsString();

        JsonArray choices = (JsonArray) json.get("content");
        for (int i = 0; i < choices.size(); i++) {
            JsonObject choice = (JsonObject) choices.get(i);
            LLMMessage llmMessage = new LLMMessage();
            llmMessage.setRole(role);
            llmMessage.setMessage(choice.get("text").getAsString());
            messages.add(llmMessage);
        }
        return messages;
    }

    @Override
    protected int countTokens(String prompt) {
        // Estimates three characters per token with integer division: a 30-character prompt counts
        // as 10 tokens, and one under 3 characters as 0.
        return prompt.length() / 3;
    }

    @Override
    protected int getMaxContextLength() {
        // Only these two models get a 204800 limit; every other model gets 102400.
        if (this.model.equals("claude-3-opus-20240229") || this.model.equals("claude-3-sonnet-20240229")) {
            return 204800;
        }
        return 102400;
    }

    @Override
    protected RequestBuilder getRequestBuilder() {
        return RequestBuilder.post();
    }
}

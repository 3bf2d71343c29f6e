/*
 * Sends each incoming prompt row as a JSON chat-completions POST to REQUEST_URL and keeps a
 * running conversation. presetAttributes fills modelParamMap from the operator parameters.
 * preDealRequestParams adds the conversation history from historyMessages as a "messages" array.
 * isValidate turns error payloads into InvokeMooException, extractMessages turns each returned
 * choice into an LLMMessage, and reportBankSlip reports the token usage. getMaxContextLength reads
 * model, so presetAttributes has to run before it.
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
import org.gardavan.footstone.auth.utils.AuthSettingsServiceUtils;
import org.gardavan.moo.exception.InvokeMooException;
import org.gardavan.moo.opa.LLMMessage;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.gardavan.sengee.opa.SettingServiceParameter;
import org.gardavan.util.http.HttpRequestHeaderHelper;

@OpDefiner(name = "BaiChuanConversation", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", tags = {}, inputPorts = {
        @Port(name = "promptIn", flowDataType = "/prompt", option = true)}, outputPorts = {
        @Port(name = "dataOut", flowDataType = "/textGen", option = true)}, parameters = "<parameters></parameters>", compoxes = {})
public class BaiChuanConversation extends WebConversation {
    // Set in presetAttributes and read by getMaxContextLength to pick the context limit.
    private String model;

    public BaiChuanConversation(FlowNodeMetadata operatorMetadata, FlowNode parent,
                                EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        // Every request from this operator goes to this one endpoint, fixed at construction.
        this.requestUrl = REQUEST_URL;
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter){
        // The setting-service group is optional; when it is absent, settingServiceParameter keeps
        // whatever value it already had.
        GroupParameter httpProxyParameter = (GroupParameter) parameters
                .getParameter(SengeeOperatorConstants.PARAM_SETTING_SERVICE);
        if (httpProxyParameter != null)
            this.settingServiceParameter = new SettingServiceParameter(httpProxyParameter);

        authSettingsServiceParameter = AuthSettingsServiceUtils.readAuthServiceParameter(groupParameter);

        // Defaults are used when a parameter is not set: temperature 0.3, top_p 0.85, top_k 5.
        float temperature = parameters.getParameterValueAsFloat("temperature", 0.3f);
        float top_p = parameters.getParameterValueAsFloat("top_p", 0.85f);
        int top_k = parameters.getParameterValueAsInt("top_k", 5);
        modelParamMap.put("temperature", temperature);
        modelParamMap.put("top_p", top_p);
        modelParamMap.put("top_k", top_k);

        // Search enhancement is off unless the parameter turns it on.
        boolean with_search_enhance = parameters.getParameterValueAsBoolean("with_search_enhance",false);
        modelParamMap.put("with_search_enhance", with_search_enhance);

        model = parameters.getParameterValue("model");
        modelParamMap.put("model", model);
    }

    private void readKnowledgeBase(){
    }

    @Override
    protected Map<String, String> buildRequestParams(Map<String, Object> requestParams) {
        return null;
    }

    @Override
    protected void initializeHeaderMap() {
        // The header takes the access token from authSettings, so authSettings must already be
        // filled in when this runs.
        headerMap.put("Authorization", String.format("Bearer %s",
                authSettings.getAccessToken()));
        headerMap.put("Content-Type","application/json;charset=utf-8");
        headerMap.put("Connection", "keep-alive");
        HttpRequestHeaderHelper.prepareRequestHeaders(headerMap);
    }

    @Override
    protected Map<String, Object> preDealRequestParams(Object[] row,
                                                       Map<String, Object> requestParams) {
        // The prompt is the row's first column; a value that is not a String throws
        // ClassCastException here.
        String prompt = (String) row[0];
        // This runs before toMessages so that any change it makes to historyMessages is included
        // in this request.
        buildInputMessages(prompt);
        // Copying the map keeps the shared requestParams unchanged from one row to the next.
        Map<String, Object> preDealRequestParams = new HashMap<>(
                requestParams);
        preDealRequestParams.put("messages", toMessages().toArray());
        return preDealRequestParams;
    }

    // Maps each history entry to a {role, content} pair in history order; an empty history gives
    // an empty list.
    protected List<Map<String,String>> toMessages() {
        List<Map<String, String>> messages = new LinkedList<>();
        for (LLMMessage llmMessage : historyMessages) {
            Map<String, String> msg = new HashMap<>();
            msg.put("role",llmMessage.getRole());
            msg.put("content",llmMessage.getMessage());
            messages.add(msg);
        }
        return messages;
    }

    @Override
    protected void isValidate(String source, Object response) {
        // A response fails if it has an "error" object, using error.message, or a top-level
        // "code", using the top-level "message"; a response with neither passes.
        JsonObject jo = (JsonObject) response;
        if (jo.get("error") != null){
            String msg = jo.get("error").getAsJsonObject().get("message").getAsString();
            throw new InvokeMooException(msg);
        }
        if (jo.get("code") == null)
            return;
        String msg = jo.get("message").getAsString();
        throw new InvokeMooException(msg);
    }

    @Override
    protected void reportBankSlip(Object result) {
        JsonObject jo = (JsonObject) result;
        // Prompt and completion token counts are reported as two separate entries,
        // textGenerator.input and textGenerator.output, against the auth service id.
        JsonObject usage = jo.get("usage").getAsJsonObject();
        BigDecimal input = usage.get("prompt_tokens").getAsBigDecimal();
        getEngineContext().reportBankSlip(super.id,
                authSettingsServiceParameter.getServiceId(),"textGenerator.input",input,null);
        BigDecimal output = usage.get("completion_tokens").getAsBigDecimal();
        getEngineContext().reportBankSlip(super.id,
                authSettingsServiceParameter.getServiceId(),"textGenerator.output",output,null);
    }

    @Override
    protected List<LLMMessage> extractMessages(Object response) {
        List<LLMMessage> messages = new LinkedList<>();
        JsonObject jo = (JsonObject) response;
        // Each choice becomes one LLMMessage, in order; an empty choices array gives an empty
        // list.
        JsonArray choices = jo.get("choices").getAsJsonArray();
        for (int i = 0;i < choices.size();i++){
            JsonObject choice = (JsonObject) choices.get(i);
            JsonObject msg = choice.get("message").getAsJsonObject();
            LLMMessage llmMessage = new LLMMessage();
            llmMessage.setRole(msg.get("role").getAsString());
            llmMessage.setMessage(msg.get("content").getAsString());
            messages.add(llmMessage);
        }
        return messages;
    }

    @Override
    protected int countTokens(String prompt) {
        // A rough estimate of one token per three characters, using integer division: 10
        // characters give 3, and 2 characters give 0.
        return prompt.length()/3;
    }

    @Override
    protected int getMaxContextLength() {
        // The names are matched exactly and case-sensitively; any other model name gets 4096.
        if (model.equals("Baichuan2-Turbo"))
            return 50480;
        if (model.equals("Baichuan2-Turbo-192k"))
            return 182000;
        return 4096;
    }

    @Override
    protected RequestBuilder getRequestBuilder() {
        // Requests are sent as HTTP POST.
        return RequestBuilder.post();
    }


    public static final String REQUEST_URL = "https://api.baichuan-ai.com/v1/chat/completions";
}

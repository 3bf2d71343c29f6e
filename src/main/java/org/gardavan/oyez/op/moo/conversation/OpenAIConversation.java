/*
 * Runs chat requests to an OpenAI endpoint as a flow operator that takes a prompt on promptIn and
 * emits generated text. presetAttributes copies tuning parameters into modelParamMap.
 * beforeBuildLLMAppContext then takes the model name out of that map and resolves the context
 * length and token encoder. For each row, preDealRequestParams builds the request body from the
 * history messages plus the passed parameters. After a response, isValidate throws on an error
 * object, extractMessages reads the choices, and reportBankSlip records token usage.
 */
package org.gardavan.oyez.op.moo.conversation;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.knuddels.jtokkit.api.Encoding;
import com.knuddels.jtokkit.api.EncodingType;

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
import org.gardavan.moo.opa.ModelEntry;
import org.gardavan.moo.util.LLModelUtils;
import org.gardavan.moo.util.ModelType;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.moo.OpenAIModelEntries;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.util.http.HttpRequestHeaderHelper;

@OpDefiner(name = "OpenAIConversation", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", tags = {}, inputPorts = {
    @Port(name = "promptIn", flowDataType = "/prompt", option = true)}, outputPorts = {
        @Port(name = "dataOut", flowDataType = "/textGen", option = true)}, parameters = "<parameters></parameters>", compoxes = {})
public class OpenAIConversation extends WebConversation
{
    // reportBankSlip reports usage only when requestUrl equals this value exactly.
    public static final String REQUEST_URL = "https://api.openai.com/v1/completions";
    public static final String PARAM_MODEL = "model";
    public static final String PARAM_TOKEN_ENCODER = "tokenEncoder";
    public static final String PARAM_MAX_CONTEXT_LENGTH = "maxContextLength";
    public static final String PARAM_MAX_TOKENS = "max_tokens";
    public static final String PARAM_STOP = "stop";

    // Set from the "modelName" entry in beforeBuildLLMAppContext and sent as "model" in every
    // request body.
    protected String model;

    // Filled in beforeBuildLLMAppContext from ModelType, a ModelEntry, or the maxContextLength
    // parameter, in that order.
    protected int maxContextLength;

    // Used by countTokens, so it must be set by beforeBuildLLMAppContext before any token counting
    // happens.
    protected Encoding enc;

    public OpenAIConversation(FlowNodeMetadata operatorMetadata,
            FlowNode parent, EngineContext engineContext)
    {
        super(operatorMetadata, parent, engineContext);
    }

    protected void presetAttributes(GroupParameter groupParameter)
    {
        super.presetAttributes(groupParameter);
        modelParamMap.put("top_p",
                groupParameter.getParameterValueAsDouble("top_p", 1.0d));

        // Only a positive max_new_tokens adds "max_tokens"; 0, the default, or a negative value
        // leaves the key out of the request.
        int tokens = parameters.getParameterValueAsInt("max_new_tokens", 0);
        if (tokens > 0) {
            modelParamMap.put("max_tokens", tokens);
        }

        modelParamMap.put("frequency_penalty",
                parameters.getParameterValueAsDouble("frequency_penalty", 0d));
        modelParamMap.put("presence_penalty",
                parameters.getParameterValueAsDouble("presence_penalty", 0d));
        // All stop words go in as one string; an empty value leaves "stop" out.
        String stopWords = parameters.getParameterValue("stopWords", "");
        if (!stopWords.isEmpty()) {
            modelParamMap.put("stop", stopWords);
        }
    }

    protected void beforeBuildLLMAppContext()
    {
        // The entry is removed rather than read, so "modelName" no longer sits in modelParamMap
        // and the name is carried only by the model field.
        model = (String) modelParamMap.remove("modelName");
        // LLModelUtils' ModelType is tried first. Any Throwable from this block falls back to the
        // OpenAIModelEntries table, and then to the node parameters.
        try {
            ModelType modelType = LLModelUtils.getModelType(model);
            maxContextLength = modelType.getMaxContextLength();
            enc = LLModelUtils.getTokenEncoding(modelType);
        } catch (Throwable t) {
            ModelEntry modelEntry = OpenAIModelEntries.getModelEntry(model);
            if(modelEntry == null) {
                // The last fallback uses maxContextLength (default 8193) and tokenEncoder, which
                // must name an EncodingType constant (default CL100K_BASE). An unknown name makes
                // valueOf throw IllegalArgumentException out of the catch block.
                maxContextLength = parameters.getParameterValueAsInt("maxContextLength", 8193);
                String encoding = parameters.getParameterValue("tokenEncoder",
                        EncodingType.CL100K_BASE.name());
                enc = LLModelUtils.getTokenEncoding(EncodingType.valueOf(encoding));
            } else {
                maxContextLength = modelEntry.getMaxContextLength();
                enc = LLModelUtils.getTokenEncoding(modelEntry.getEncodingType());
            }
        }
    }

    @Override
    protected Map<String, String> buildRequestParams(
            Map<String, Object> requestParams)
    {
        return null;
    }

    protected void initializeHeaderMap()
    {
        headerMap.put("Authorization",
                String.format("Bearer %s", authSettings.getAccessToken()));
        headerMap.put("Content-Type", "application/json;charset=utf-8");
        headerMap.put("Connection", "keep-alive");

        // The helper receives the map only after the three fixed headers are in it.
        HttpRequestHeaderHelper.prepareRequestHeaders(headerMap);
    }

    protected Map<String, Object> preDealRequestParams(Object[] row,
            Map<String, Object> llmParams)
    {
        // Column 0 must hold the prompt String. buildInputMessages runs before toMessages reads
        // historyMessages.
        String prompt = (String) row[0];
        buildInputMessages(prompt);

        Map<String, Object> preDealRequestParams = new HashMap<String, Object>();
        preDealRequestParams.put("model", model);
        preDealRequestParams.put("messages", toMessages());
        // putAll runs last, so an llmParams key named "model" or "messages" replaces the value set
        // just above.
        preDealRequestParams.putAll(llmParams);

        return preDealRequestParams;
    }

    protected List<Map<String, String>> toMessages()
    {
        // Builds one role/content map per history message, in history order. An empty history
        // gives an empty list.
        List<Map<String, String>> messages = new LinkedList<Map<String, String>>();
        for (LLMMessage llmMessage : historyMessages) {
            Map<String, String> msg = new HashMap<String, String>();
            msg.put("role", llmMessage.getRole());
            msg.put("content", llmMessage.getMessage());
            messages.add(msg);
        }

        return messages;
    }

    @Override
    protected void isValidate(String url, Object response)
    {
        // Only a JSON object under "error" makes this throw, and the exception carries that
        // object's "message" text.
        JsonObject jo = (JsonObject) response;
        JsonObject error = (JsonObject) jo.get("error");
        if (error == null) {
            return;
        }

        String msg = error.get("message").getAsString();
        throw new InvokeMooException(msg);
    }

    @Override
    protected void reportBankSlip(Object result)
    {
        if (!requestUrl.equals(REQUEST_URL)) {
            return;
        }

        JsonObject jo = (JsonObject) result;
        JsonObject usage = jo.getAsJsonObject("usage");

        // prompt_tokens feeds adjustUserMessageTokens first, as an int, so any fractional part is
        // dropped, and is then reported as conversation.input.
        BigDecimal input = usage.get("prompt_tokens").getAsBigDecimal();
        adjustUserMessageTokens(input.intValue());
        getEngineContext().reportBankSlip(id,
                authSettingsServiceParameter.getServiceId(), "conversation.input",
                input, null);

        // completion_tokens is reported separately as conversation.output under the same id and
        // service id.
        BigDecimal output = usage.get("completion_tokens").getAsBigDecimal();
        getEngineContext().reportBankSlip(id,
                authSettingsServiceParameter.getServiceId(),
                "conversation.output", output, null);
    }

    @Override
    protected List<LLMMessage> extractMessages(Object response)
    {
        // Reads each choice's message role and content, in array order. An empty "choices" array
        // yields an empty list.
        List<LLMMessage> messages = new LinkedList<LLMMessage>();
        JsonObject jo = (JsonObject) response;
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

    @Override
    protected int countTokens(String prompt)
    {
        return enc.countTokens(prompt);
    }

    protected int getMaxContextLength()
    {
        return maxContextLength;
    }

    @Override
    protected RequestBuilder getRequestBuilder()
    {
        return RequestBuilder.post();
    }
}

/*
 * Sends the conversation history to a /api/chat endpoint as one non-streaming JSON POST and turns
 * the reply back into messages. presetAttributes formats the URL and moves the model name out of
 * the inherited option map. preDealRequestParams then sends the model, the messages built by
 * toMessages from historyMessages, and that map as options. isValidate turns an error field into
 * an InvokeMooException, and extractMessages reads the single reply message.
 */
package org.gardavan.oyez.op.moo.conversation;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Collections;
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

@OpDefiner(
        name = "OllamaConversation",
        type = "Processing",
        version = "1.0",
        portrait = "",
        computionFramework = "oyez",
        tags = {},
        parameters = "<parameters></parameters>",
        inputPorts = {
                @Port(name = "promptIn", flowDataType = "/prompt", option = true)
        },
        outputPorts = {
                @Port(name = "dataOut", flowDataType = "/textGen", option = true)
        },
        compoxes = {}
)
public class OllamaConversation extends WebConversation {
    public static final String REQUEST_URL = "http://%s/api/chat";

    public static final String PARAM_MODEL = "model";
    public static final String PARAM_URL = "url";
    public static final String PARAM_RESULT_FORMAT = "result_format";
    public static final String PARAM_MAX_TOKENS = "max_tokens";
    public static final String PARAM_STOP = "stop";

    protected String model;

    public OllamaConversation(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        requestUrl = REQUEST_URL;
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter){
        super.presetAttributes(groupParameter);
        String url = groupParameter.getParameterValue(PARAM_URL);
        requestUrl = String.format(REQUEST_URL, url);

        // The model name is taken out of the option map so it is sent as the top-level model field
        // rather than inside options; if modelName is absent, model becomes null.
        model = (String) modelParamMap.remove("modelName");
        // top_p is read from the group passed in, the other options from the inherited parameters
        // field; each falls back to the default shown when unset.
        modelParamMap.put("top_p", groupParameter.getParameterValueAsDouble("top_p", 0.5D));
        modelParamMap.put("top_k", parameters.getParameterValueAsInt("top_k", 50));
        modelParamMap.put("seed", parameters.getParameterValueAsInt("seed", 1234));
        modelParamMap.put("num_ctx", parameters.getParameterValueAsInt("num_ctx", 1500));
        modelParamMap.put("repeat_penalty", parameters.getParameterValueAsDouble("repeat_penalty", 1.0D));
        String s = parameters.getParameterValue("stopWords", "");
        // An empty stopWords adds no "stop" key; otherwise the whole string is sent as a one-element list.
        if(!s.isEmpty()){
            modelParamMap.put("stop", Collections.singletonList(s));
        }
    }

    protected Map<String, String> buildRequestParams(Map<String, Object> requestParams) {
        return null;
    }

    protected void initializeHeaderMap(){
        headerMap.put("Content-Type", "application/json;charset=utf-8");
        headerMap.put("Connection", "keep-alive");
        HttpRequestHeaderHelper.prepareRequestHeaders(headerMap);
    }

    protected Map<String, Object> preDealRequestParams(Object[] row, Map<String, Object> llmParams){
        // row[0] must be the prompt string, or the cast throws ClassCastException.
        // buildInputMessages runs before toMessages, so toMessages sees whatever that call left in
        // historyMessages.
        String prompt = (String) row[0];
        buildInputMessages(prompt);

        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put("model", model);
        requestParams.put("messages", toMessages());
        requestParams.put("options", llmParams);
        // With stream false the server answers with one complete JSON object rather than partial
        // chunks, which is the shape extractMessages reads.
        requestParams.put("stream", false);
        return requestParams;
    }

    protected List<Map<String, String>> toMessages(){
        List<Map<String, String>> messages = new LinkedList<>();
        // Keeps history order, and each entry becomes a map with only role and content, e.g. a
        // user message hi becomes {role=user, content=hi}.
        for(LLMMessage llmMessage : historyMessages){
            Map<String, String> msg = new HashMap<>();
            msg.put("role", llmMessage.getRole());
            msg.put("content", llmMessage.getMessage());
            messages.add(msg);
        }
        return messages;
    }

    protected void isValidate(String id, Object o){
        // Only JsonObject results are checked and anything else passes; a missing error field
        // means success.
        if(o instanceof JsonObject){
            JsonObject jo = (JsonObject)o;
            JsonElement je = jo.get("error");
            if(je == null){
                return;
            }
            // A plain error string is thrown as is, while an error object has its error and
            // warnings fields joined as error:warnings.
            if(je instanceof JsonPrimitive){
                throw new InvokeMooException(je.getAsString());
            }
            JsonObject error = (JsonObject)je;
            String eMsg = error.get("error").getAsString();
            String wMsg = error.get("warnings").getAsString();
            throw new InvokeMooException(String.format("%s:%s", eMsg, wMsg));
        }
    }

    protected void reportBankSlip(Object result){
    }

    protected List<LLMMessage> extractMessages(Object o){
        List<LLMMessage> messages = new LinkedList<>();
        JsonObject jo = (JsonObject) o;
        // Reads only the message object of the reply; a reply without it fails with
        // NullPointerException on the next line, and the list always holds exactly one message.
        JsonObject msg = (JsonObject) jo.get("message");
        LLMMessage llmMessage = new LLMMessage();
        llmMessage.setRole(msg.get("role").getAsString());
        llmMessage.setMessage(msg.get("content").getAsString());
        messages.add(llmMessage);
        return messages;
    }

    // rough estimate: about three characters per token
    protected int countTokens(String prompt){
        // Integer division rounds down: a 10-character prompt counts as 3 tokens, and anything
        // under 3 characters counts as 0.
        return prompt.length() / 3;
    }

    protected RequestBuilder getRequestBuilder(){
        return RequestBuilder.post();
    }
}

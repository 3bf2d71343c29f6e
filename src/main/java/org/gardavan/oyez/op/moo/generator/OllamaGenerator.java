/*
 * Sends a single prompt to a /api/generate endpoint as one non-streaming JSON POST and returns the
 * generated text. presetAttributes formats the URL from the url parameter and moves the model name
 * out of the inherited option map. preDealRequestParams then sends the model, the prompt, and that
 * map as options. isValidate raises InvokeMooException for an error field, and extractTexts reads
 * the response field.
 */
package org.gardavan.oyez.op.moo.generator;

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
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.moo.generator.txt.WebTextGenerator;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.util.http.HttpRequestHeaderHelper;

@OpDefiner(
        name = "OllamaGenerator",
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
public class OllamaGenerator extends WebTextGenerator {
    public static final String REQUEST_URL = "http://%s/api/generate";

    public static final String PARAM_MODEL = "model";
    public static final String PARAM_STOP = "stop";
    public static final String PARAM_URL = "url";

    protected String model;

    public OllamaGenerator(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        requestUrl = REQUEST_URL;
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter){
        super.presetAttributes(groupParameter);
        String url = groupParameter.getParameterValue(PARAM_URL);
        requestUrl = String.format(REQUEST_URL, url);

        // Removed so the model goes out as the top-level model field, not inside options; model is
        // null if modelName was never set.
        model = (String) modelParamMap.remove("modelName");
        // top_p comes from the group passed in and the rest from the inherited parameters field,
        // each with the default shown.
        modelParamMap.put("top_p", groupParameter.getParameterValueAsDouble("top_p", 0.5D));
        modelParamMap.put("top_k", parameters.getParameterValueAsInt("top_k", 50));
        modelParamMap.put("seed", parameters.getParameterValueAsInt("seed", 1234));
        modelParamMap.put("num_ctx", parameters.getParameterValueAsInt("num_ctx", 1500));
        modelParamMap.put("repeat_penalty", parameters.getParameterValueAsDouble("repeat_penalty", 1.0D));
        String s = parameters.getParameterValue("stopWords", "");
        // An empty stopWords sends no stop key; otherwise the full string becomes a single stop
        // entry and is not split on any separator.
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

    protected Map<String, Object> preDealRequestParams(String prompt, int tokens, Map<String, Object> llmParams){
        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put("model", model);
        requestParams.put("prompt", prompt);
        requestParams.put("options", llmParams);
        // Without streaming the server returns one JSON object whose response field holds the
        // whole text, which extractTexts reads.
        requestParams.put("stream", false);
        return requestParams;
    }

    protected void isValidate(String id, Object o){
        // Non-JsonObject results skip the check; a missing error field counts as success, a string
        // error is thrown as is, and an error object is reported as error:warnings.
        if(o instanceof JsonObject){
            JsonObject jo = (JsonObject)o;
            JsonElement je = jo.get("error");
            if(je == null){
                return;
            }
            if(je instanceof JsonPrimitive){
                throw new InvokeMooException(je.getAsString());
            }
            JsonObject error = (JsonObject)je;
            String eMsg = error.get("error").getAsString();
            String wMsg = error.get("warnings").getAsString();
            throw new InvokeMooException(String.format("%s:%s", eMsg, wMsg));
        }
    }

    protected List<String> extractTexts(Object result){
        List<String> texts = new LinkedList<>();
        // Always returns one text; a reply without a response field fails with
        // NullPointerException.
        JsonObject jo = (JsonObject) result;
        texts.add(jo.get("response").getAsString());
        return texts;
    }

    protected void reportBankSlip(Object result){
    }

    // rough estimate: about three characters per token
    protected int countTokens(String prompt){
        // Rounds down, so a 10-character prompt counts as 3 tokens.
        return prompt.length() / 3;
    }

    protected RequestBuilder getRequestBuilder() {
        return RequestBuilder.post();
    }

}

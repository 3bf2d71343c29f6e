/*
 * Sends one prompt to the Anthropic text completion endpoint and returns the generated string,
 * filling in the hooks of WebTextGenerator. presetAttributes moves the model name out of the
 * shared parameter map and adds the sampling settings. preDealRequestParams then combines model,
 * prompt and those settings into the request body. isValidate turns an error reply into an
 * exception and extractTexts reads the single completion; no history is kept and no usage is
 * reported.
 */
package org.gardavan.oyez.op.moo.generator.txt;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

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

@OpDefiner(name = "ClaudeTextGenerator", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", tags = {}, inputPorts = {@Port(name = "promptIn", flowDataType = "/prompt", option = true)}, outputPorts = {
        @Port(name = "dataOut", flowDataType = "/textGen", option = true)},
        parameters = "<parameters></parameters>", compoxes = {})

public class ClaudeTextGenerator extends WebTextGenerator {
    public static final String REQUEST_URL = "https://api.anthropic.com/v1/complete";

    public static final String PARAM_MODEL = "model";

    public static final String PARAM_MAX_TOKENS = "max_tokens_to_sample";

    public static final String PARAM_STOP = "stop_sequences";

    protected String model;

    public ClaudeTextGenerator(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        this.requestUrl = REQUEST_URL;
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        super.presetAttributes(groupParameter);
        // modelName is taken out of the map so it is sent only under the model key, not again with
        // the settings merged in preDealRequestParams.
        this.model = (String) this.modelParamMap.remove("modelName");

        // top_p is added only when not 0, and top_k below only when above 1, so the defaults send
        // neither key.
        double topP = groupParameter.getParameterValueAsDouble("top_p", 0D);
        if (topP != 0D) {
            this.modelParamMap.put("top_p", topP);
        }

        int topK = groupParameter.getParameterValueAsInt("top_k", 1);
        if (topK > 1) {
            this.modelParamMap.put("top_k", topK);
        }

        // This endpoint names the limit max_tokens_to_sample; it is 4096 when max_new_tokens is
        // unset.
        this.modelParamMap.put(PARAM_MAX_TOKENS, parameters.getParameterValueAsInt("max_new_tokens", 4096));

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
    protected Map<String, Object> preDealRequestParams(String prompt, int tokens, Map<String, Object> llmParams) {
        // The prompt is sent as given and tokens is not used; llmParams goes in last, so a model
        // or prompt key there would override these.
        Map<String, Object> requestParams = new HashMap<String, Object>();
        requestParams.put(PARAM_MODEL, this.model);
        requestParams.put("prompt", prompt);
        requestParams.putAll(llmParams);
        return requestParams;
    }

    @Override
    protected void isValidate(String url, Object response) {
        // A reply with no error member passes; otherwise error.message becomes the
        // InvokeMooException message.
        JsonObject json = (JsonObject) response;
        if (json.get("error") == null) {
            return;
        }

        JsonObject error = (JsonObject) json.get("error");
        String msg = error.get("message").getAsString();
        throw new InvokeMooException(msg);
    }

    @Override
    protected List<String> extractTexts(Object result) {
        // The result always holds exactly one string, the completion member of the reply.
        List<String> texts = new LinkedList<String>();
        JsonObject json = (JsonObject) result;

        // "completion" holds the generated text as a plain string
        JsonElement output = json.get("completion");
        texts.add(output.getAsString());

        return texts;
    }

    @Override
    protected void reportBankSlip(Object result) {
    }

    @Override
    protected int countTokens(String prompt) {
        // Three characters per token with integer division: a 100-character prompt counts as 33
        // tokens.
        return prompt.length() / 3;
    }

    @Override
    protected int getMaxContextLength() {
        // Only claude-2.1 gets a 204800 limit; any other model gets 102400.
        if (this.model.equals("claude-2.1")) {
            return 204800;
        }
        return 102400;
    }

    @Override
    protected RequestBuilder getRequestBuilder() {
        return RequestBuilder.post();
    }
}

/*
 * Generates text by calling the Vertex AI predict endpoint for a configurable model.
 * presetAttributes takes the model name out of modelParamMap, keeps it in model, and resolves the
 * URL with location and projectId. It also sets the default token, top_p and top_k values.
 * preDealRequestParams sends the prompt as one instance, with llmParams as the parameters object.
 * After isValidate checks for an error, extractTexts returns one string per prediction,
 * reportBankSlip reports input and output token totals, and getMaxContextLength picks a limit
 * based on model.
 */
package org.gardavan.oyez.op.moo.generator.txt;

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
import org.gardavan.lang.util.PropertyPlaceholder;
import org.gardavan.moo.exception.InvokeMooException;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.op.moo.generator.txt.VertexAITextGeneratorDescriptor;
import org.gardavan.util.http.HttpRequestHeaderHelper;

/**
 * 调用VertexAI的文本生成结点
 */
@OpDefiner(name = "VertexAITextGenerator",
        type = "Processing",
        version = "1.0",
        portrait = "",
        computionFramework = "oyez",
        tags = {},
        inputPorts = @Port(name = "promptIn", flowDataType = "/prompt", option = true),
        outputPorts = @Port(name = "dataOut", flowDataType = "/textGen", option = true),
        parameters = "<parameters></parameters>",
        compoxes = {})
public class VertexAITextGenerator extends WebTextGenerator {
    public static final String REQUEST_URL = "https://${location}-aiplatform.googleapis.com/v1/projects/${projectId}/locations/${location}/publishers/google/models/${modelName}:predict";
    public static final String PARAM_INSTANCES = "instances";
    public static final String PARAM_PARAMETERS = "parameters";
    public static final String PARAM_MAX_OUTPUT_TOKENS = "maxOutputTokens";

    // Set in presetAttributes and read by getMaxContextLength, so presetAttributes has to run
    // before the context limit is asked for.
    protected String model;

    protected Map<String, String> urlMap = new HashMap<>();

    public VertexAITextGenerator(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        // Holds the unresolved template until presetAttributes substitutes the placeholders.
        this.requestUrl = REQUEST_URL;
    }

    @Override
    protected void presetAttributes(GroupParameter parameters) {
        super.presetAttributes(parameters);

        // remove reads the model name and drops it from the model parameters, so it appears only
        // in the URL path and in model.
        urlMap.put("modelName", (String) this.modelParamMap.remove("modelName"));
        model = urlMap.get("modelName");

        urlMap.put(VertexAITextGeneratorDescriptor.PARAM_LOCATION,
                parameters.getParameterValue(VertexAITextGeneratorDescriptor.PARAM_LOCATION));
        urlMap.put(VertexAITextGeneratorDescriptor.PARAM_PROJECT_ID,
                parameters.getParameterValue(VertexAITextGeneratorDescriptor.PARAM_PROJECT_ID));

        this.requestUrl = PropertyPlaceholder.resolvePlaceholders(REQUEST_URL, urlMap);

        // Defaults: maxOutputTokens 1024, top_p 0.5 and top_k 5 when the parameters are not given.
        this.modelParamMap.put(PARAM_MAX_OUTPUT_TOKENS,
                this.parameters.getParameterValueAsInt("max_new_tokens", 1024));
        this.modelParamMap.put("top_p",
                parameters.getParameterValueAsDouble("top_p", 0.5));
        this.modelParamMap.put("top_k", this.parameters.getParameterValueAsInt("top_k", 5));
    }

    @Override
    protected Map<String, String> buildRequestParams(Map<String, Object> requestParams) {
        // Returns null, because the request is carried by the map that preDealRequestParams
        // builds.
        return null;
    }

    @Override
    protected void initializeHeaderMap() {
        headerMap.put("Authorization", String.format("Bearer %s", authSettings.getAccessToken()));
        headerMap.put("Content-Type", "application/json;charset=utf-8");
        headerMap.put("Connection", "keep-alive");
        HttpRequestHeaderHelper.prepareRequestHeaders(headerMap);
    }

    // Builds {"instances":[{"prompt":prompt}],"parameters":llmParams}, with one instance per call.
    @Override
    protected Map<String, Object> preDealRequestParams(String prompt, int tokens,
                                                     Map<String, Object> llmParams) {
        Map<String, Object> requestParams = new HashMap<>();

        Map<String, Object> contentMap = new HashMap<>();
        contentMap.put("prompt", prompt);
        requestParams.put(PARAM_INSTANCES, new Map[] {contentMap});

        Map<String, Object> parameterMap = new HashMap<>();
        // The llmParams map itself is put into the request, not a copy.
        requestParams.put(PARAM_PARAMETERS, llmParams);

        return requestParams;
    }

    @Override
    protected void isValidate(String model, Object response) {
        JsonObject jo = (JsonObject) response;
        // A response with an "error" member becomes an InvokeMooException carrying the service's
        // message; otherwise it passes.
        JsonObject error = (JsonObject) jo.get("error");
        if (error == null) {
            return;
        }
        String msg = error.get("message").getAsString();
        throw new InvokeMooException(msg);
    }

    @Override
    protected List<String> extractTexts(Object result) {
        List<String> texts = new LinkedList<>();

        JsonObject jo = (JsonObject) result;
        JsonArray predictions = jo.getAsJsonArray("predictions");
        // One string is added per prediction, in response order; an empty predictions array gives
        // an empty list.
        for (int i=0; i< predictions.size(); i++) {
            JsonObject pred = (JsonObject) predictions.get(i);
            texts.add(pred.get("content").getAsString());
        }

        return texts;
    }

    @Override
    protected void reportBankSlip(Object data) {
        JsonObject jo = (JsonObject) data;
        // Counts are read from metadata.tokenMetadata; unlike the Gemini node, only input and
        // output are reported here, with no total.
        JsonObject usage = jo.getAsJsonObject("metadata");
        JsonObject tokenMetadata = (JsonObject) usage.get("tokenMetadata");

        JsonObject inputTokenCount = (JsonObject) tokenMetadata.get("inputTokenCount");
        BigDecimal input = inputTokenCount.get("totalTokens").getAsBigDecimal();
        getEngineContext()
                .reportBankSlip(id, authSettingsServiceParameter.getServiceId(),
                        "textGenerator.input", input, null);

        JsonObject outputTokenCount = (JsonObject) tokenMetadata.get("outputTokenCount");
        BigDecimal output = outputTokenCount.get("totalTokens").getAsBigDecimal();
        getEngineContext()
                .reportBankSlip(id, authSettingsServiceParameter.getServiceId(),
                        "textGenerator.output", output, null);
    }

    @Override
    protected int countTokens(String prompt) {
        // Rough estimate of a quarter of the characters with integer division, so 10 characters
        // count as 2 tokens.
        return prompt.length() / 4;
    }

    @Override
    protected int getMaxContextLength() {
        // gemini-pro gets 32760 and text-bison-32k gets 32768; every other model name, including
        // text-bison and text-unicorn, gets 8192.
        if (model.equals("gemini-pro")) {
            return 32760;
        } else if (model.equals("text-bison-32k")) {
            return 32768;
        } else if (model.equals("text-bison") || model.equals("text-unicorn")) {
            return 8192;
        } else {
            return 8192;
        }
    }

    @Override
    protected RequestBuilder getRequestBuilder() {
        // The predict endpoint is called with POST.
        return RequestBuilder.post();
    }

}

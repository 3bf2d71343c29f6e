/*
 * Generates text from a prompt through the Vertex AI Gemini streamGenerateContent endpoint, whose
 * model name is fixed in the URL. presetAttributes replaces the unresolved URL set by the
 * constructor with one built from location and projectId, and fills the generation settings.
 * preDealRequestParams wraps the prompt as a single user message next to those settings. The
 * streamed reply is a JSON array of chunks: isValidate checks the first chunk for an error,
 * extractTexts joins the text of every chunk, and reportBankSlip reports the token counts taken
 * from the last chunk.
 */
package org.gardavan.oyez.op.moo.generator.txt;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.RequestBuilder;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.lang.util.PropertyPlaceholder;
import org.gardavan.moo.exception.InvokeMooException;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.op.moo.generator.txt.VertexAIGeminiTextGeneratorDescriptor;
import org.gardavan.util.http.HttpRequestHeaderHelper;

@OpDefiner(name = "VertexAIGeminiTextGenerator",
        type = "Processing",
        version = "1.0",
        portrait = "",
        computionFramework = "oyez",
        tags = {},
        inputPorts = @Port(name = "promptIn", flowDataType = "/prompt", option = true),
        outputPorts = @Port(name = "dataOut", flowDataType = "/textGen", option = true),
        parameters = "<parameters></parameters>",
        compoxes = {})
public class VertexAIGeminiTextGenerator extends WebTextGenerator {
    // The model is part of the path, so no modelName placeholder exists here; only location and
    // projectId are substituted.
    public static final String REQUEST_URL = "https://${location}-aiplatform.googleapis.com/v1/projects/${projectId}/locations/${location}/publishers/google/models/gemini-1.0-pro:streamGenerateContent";

    public static final String PARAM_MAX_OUTPUT_TOKENS = "maxOutputTokens";
    public static final String PARAM_CANDIDATE_COUNT = "candidateCount";
    public static final String PARAM_STOP_SEQUENCES = "stopSequences";

    protected Map<String, String> urlMap = new HashMap<>();

    public VertexAIGeminiTextGenerator(FlowNodeMetadata operatorMetadata, FlowNode parent,
                                       EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        // Holds the raw template until presetAttributes replaces it with the resolved URL.
        this.requestUrl = REQUEST_URL;
    }

    @Override
    protected void presetAttributes(GroupParameter parameters) {
        super.presetAttributes(parameters);

        urlMap.put(VertexAIGeminiTextGeneratorDescriptor.PARAM_LOCATION,
                parameters.getParameterValue(VertexAIGeminiTextGeneratorDescriptor.PARAM_LOCATION));
        urlMap.put(VertexAIGeminiTextGeneratorDescriptor.PARAM_PROJECT_ID,
                parameters.getParameterValue(VertexAIGeminiTextGeneratorDescriptor.PARAM_PROJECT_ID));

        this.requestUrl = PropertyPlaceholder.resolvePlaceholders(REQUEST_URL, urlMap);
        // The model is fixed in the URL, so the configured modelName entry is dropped from the
        // model parameters.
        this.modelParamMap.remove("modelName");

        // max_new_tokens maps to maxOutputTokens, defaulting to 8192.
        this.modelParamMap.put(PARAM_MAX_OUTPUT_TOKENS, this.parameters.getParameterValueAsInt("max_new_tokens", 8192));
        this.modelParamMap.put("top_p", parameters.getParameterValueAsDouble("top_p", 1.0));
        // Fixed at one candidate, which matches extractTexts reading only candidates[0] of each
        // chunk.
        this.modelParamMap.put(PARAM_CANDIDATE_COUNT, 1);


        // A comma-separated list such as "END,STOP" becomes ["END","STOP"]; pieces are not
        // trimmed, and an empty value leaves stopSequences unset.
        String stopSequences = parameters.getParameterValue("stopSequences", "");
        if (!StringUtils.isEmpty(stopSequences)) {
            String[] seqs = stopSequences.split(",");
            this.modelParamMap.put(PARAM_STOP_SEQUENCES, seqs);
        }
    }

    @Override
    protected void initializeHeaderMap() {
        headerMap.put("Authorization", String.format("Bearer %s", authSettings.getAccessToken()));
        headerMap.put("Content-Type", "application/json;charset=utf-8");
        headerMap.put("Connection", "keep-alive");
        HttpRequestHeaderHelper.prepareRequestHeaders(headerMap);
    }

    @Override
    protected Map<String, String> buildRequestParams(Map<String, Object> requestParams) {
        // Returns null here: the request is carried by the map that preDealRequestParams builds.
        return null;
    }

    @Override
    protected Map<String, Object> preDealRequestParams(String prompt, int tokens,
                                                     Map<String, Object> llmParams) {
        // Builds {"contents":[{"role":"user","parts":[{"text":prompt}]}],"generationConfig":{...}}
        // with the prompt as a single user turn.
        Map<String, Object> requestParams = new HashMap<>();

        Map<String, Object> contentsMap = new HashMap<>();
        contentsMap.put("role", "user");
        Map<String, Object> partMap = new HashMap<>();
        partMap.put("text", prompt);
        contentsMap.put("parts", new Map[]{partMap});

        Map<String, Object> paramMap = new HashMap<>();
        // generationConfig is a new map holding copies of the llmParams entries, so later puts
        // into it do not touch llmParams.
        paramMap.putAll(llmParams);
        requestParams.put("generationConfig", paramMap);
        requestParams.put("contents", new Map[]{contentsMap});

        return requestParams;
    }

    @Override
    protected void isValidate(String model, Object response) {
        // The streamed reply is an array, and only its first chunk is checked for an error member.
        JsonArray ja = (JsonArray) response;
        JsonObject jo = (JsonObject) ja.get(0);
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
        StringBuilder sbud = new StringBuilder();

        JsonArray ja = (JsonArray) result;
        // Each chunk contributes the text of the first part of its first candidate; chunks "Hel"
        // and "lo" give "Hello".
        for (int i=0; i< ja.size(); i++) {
            JsonObject jo = (JsonObject) ja.get(i);
            JsonArray candidates = jo.getAsJsonArray("candidates");
            JsonObject candidate = (JsonObject) candidates.get(0);
            JsonObject jContent = (JsonObject) candidate.get("content");
            JsonArray jPart = (JsonArray) jContent.get("parts");
            JsonObject jText = (JsonObject) jPart.get(0);
            sbud.append(jText.get("text").getAsString());
        }
        // The whole stream becomes exactly one string in the returned list.
        texts.add(sbud.toString());
        return texts;
    }

    @Override
    protected void reportBankSlip(Object data) {
        JsonArray ja = (JsonArray) data;
        // Usage totals are read from the last chunk of the stream.
        JsonObject jo = (JsonObject) ja.get(ja.size()-1);
        JsonObject usage = jo.getAsJsonObject("usageMetadata");

        // Three separate entries are reported under the node id and service id: input, output and
        // total token counts.
        BigDecimal input = usage.get("promptTokenCount").getAsBigDecimal();
        getEngineContext()
                .reportBankSlip(id, authSettingsServiceParameter.getServiceId(),
                        "textGenerator.input", input, null);

        BigDecimal output = usage.get("candidatesTokenCount").getAsBigDecimal();
        getEngineContext()
                .reportBankSlip(id, authSettingsServiceParameter.getServiceId(),
                        "textGenerator.output", output, null);
        BigDecimal total = usage.get("totalTokenCount").getAsBigDecimal();
        getEngineContext()
                .reportBankSlip(id, authSettingsServiceParameter.getServiceId(),
                        "textGenerator.total", total, null);
    }

    @Override
    protected int countTokens(String prompt) {
        // Estimates tokens as a quarter of the character count with integer division, e.g. a
        // 103-character prompt gives 25.
        return prompt.length() / 4;
    }

    @Override
    protected int getMaxContextLength() {
        // A fixed context limit that applies whatever the configured settings are.
        return 32000;
    }

    @Override
    protected RequestBuilder getRequestBuilder() {
        return RequestBuilder.post();
    }
}

/*
 * Sends a prompt plus attached files or streams to the Vertex AI Gemini streamGenerateContent
 * endpoint, then returns the streamed answer as a single text. presetAttributes resolves the URL
 * and fills the generation settings, and readCcParameters sets the MIME type and video offsets
 * that buildPart later uses, so it must run before any request is built. preDealRequestParams
 * assembles the JSON body through buildParts and buildPart. The JSON-array response is checked by
 * isValidate, joined by extractTexts and metered by reportBankSlip.
 */
package org.gardavan.oyez.op.moo.mm;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.RequestBuilder;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.lang.util.PropertyPlaceholder;
import org.gardavan.moo.exception.InvokeMooException;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.moo.mm.VertexAIMmTextGeneratorDescriptor;
import org.gardavan.util.http.HttpRequestHeaderHelper;
import org.gardavan.util.io.InputStreamUtils;

@OpDefiner(name = "VertexAIMmGeminiTextGenerator",
        type = "Processing",
        version = "1.0",
        portrait = "",
        computionFramework = "oyez",
        tags = {},
        inputPorts = {@Port(name = "streamIn", flowDataType = "/dataStream", option = true),
                @Port(name = "promptIn", flowDataType = "/prompt", option = false)},
        outputPorts = {@Port(name = "dataOut", flowDataType = "/textGen", option = true)},
        parameters = "<parameters/>",
        compoxes = {})
public class VertexAIMmGeminiTextGenerator extends WebMmTextGenerator {

    // The ${location} and ${projectId} placeholders are filled in presetAttributes; until then
    // requestUrl holds this unresolved template.
    public static final String REQUEST_URL = "https://${location}-aiplatform.googleapis.com/v1/projects/${projectId}/locations/${location}/publishers/google/models/gemini-1.0-pro-vision:streamGenerateContent";

    public static final String PARAM_MAX_OUTPUT_TOKENS = "maxOutputTokens";
    public static final String PARAM_CANDIDATE_COUNT = "candidateCount";
    public static final String PARAM_STOP_SEQUENCES = "stopSequences";
    public static final String PARAM_MIME_TYPE = "mimeType";

    // One MIME type applies to every attached row. The offsets are read only for video types and
    // otherwise stay 0.
    protected String mimeType;
    protected int startOffset = 0;
    protected int endOffset = 0;

    protected Map<String, String> urlMap;

    public VertexAIMmGeminiTextGenerator(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        urlMap = new HashMap<String, String>();
        requestUrl = REQUEST_URL;
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        super.presetAttributes(groupParameter);
        urlMap.put(VertexAIMmTextGeneratorDescriptor.PARAM_LOCATION,
                groupParameter.getParameterValue(VertexAIMmTextGeneratorDescriptor.PARAM_LOCATION));
        urlMap.put(VertexAIMmTextGeneratorDescriptor.PARAM_PROJECT_ID,
                groupParameter.getParameterValue(VertexAIMmTextGeneratorDescriptor.PARAM_PROJECT_ID));
        requestUrl = PropertyPlaceholder.resolvePlaceholders(REQUEST_URL,
                urlMap);
        // The model is fixed in the URL, and this map is copied into generationConfig, so the key
        // is removed here.
        modelParamMap.remove("modelName");
        readCcParameters(groupParameter);
        // The value is stored under maxOutputTokens and defaults to 2048.
        modelParamMap.put(PARAM_MAX_OUTPUT_TOKENS,
                parameters.getParameterValueAsInt("max_new_tokens", 2048));
        modelParamMap.put("top_p", groupParameter.getParameterValueAsDouble("top_p", 1.0));
        modelParamMap.put("top_k", groupParameter.getParameterValueAsDouble("top_k", 32.0));
        // extractTexts reads only candidates[0], so exactly one candidate is requested.
        modelParamMap.put(PARAM_CANDIDATE_COUNT, 1);
        String ss = groupParameter.getParameterValue(PARAM_STOP_SEQUENCES, "");
        if(!StringUtils.isEmpty(ss)) {
            // "END,STOP" becomes ["END","STOP"]. Parts are not trimmed, so "a, b" yields " b".
            // With an empty setting, no stop sequences are sent.
            String[] seqs = ss.split(",");
            modelParamMap.put(PARAM_STOP_SEQUENCES, seqs);
        }
    }

    protected void readCcParameters(GroupParameter groupParameter) {
        mimeType = groupParameter.getParameterValue(PARAM_MIME_TYPE,
                "application/pdf");
        // Applies to types such as "video/mp4".
        if (mimeType.startsWith("video")) {
            startOffset = groupParameter
                    .getParameterValueAsInt(VertexAIMmTextGeneratorDescriptor.PARAM_START_OFFSET);
            endOffset = groupParameter
                    .getParameterValueAsInt(VertexAIMmTextGeneratorDescriptor.PARAM_END_OFFSET);
        }
    }

    @Override
    protected void initializeHeaderMap() {
        // The bearer token is read once, when the header map is built.
        headerMap.put("Authorization", String.format("Bearer %s", authSettings.getAccessToken()));
        headerMap.put("Content-Type", "application/json;charset=utf-8");
        headerMap.put("Connection", "keep-alive");

        HttpRequestHeaderHelper.prepareRequestHeaders(headerMap);
    }

    @Override
    protected Map<String, String> buildRequestParams(
            Map<String, Object> requestParams) {
        return null;
    }

    @Override
    protected Map<String, Object> preDealRequestParams(String prompt,
                                                       int totalTokens, PlRowSet streamSet,
                                                       Map<String, Object> llmParams) {
        // Resulting body: {"generationConfig": {...llmParams}, "contents": [{"role": "user",
        // "parts": [...]}]}. The settings are copied into a new map, so llmParams itself is not
        // added to the body.
        Map<String, Object> requestParams = new HashMap<String, Object>();
        Map<String, Object> contentsMap = new HashMap<>();
        contentsMap.put("role", "user");
        contentsMap.put("parts", buildParts(prompt, streamSet));
        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.putAll(llmParams);
        requestParams.put("generationConfig", paramMap);
        requestParams.put("contents", new Map[]{contentsMap});
        return requestParams;
    }

    // The prompt text is always the first part, followed by one part per row in row order. An
    // empty row set sends only the text part.
    protected List<Map> buildParts(String prompt, PlRowSet streamSet) {
        List<Map> parts = new LinkedList<Map>();
        Map<String, Object> partMap = new HashMap<String, Object>();
        partMap.put("text", prompt);
        parts.add(partMap);
        for (Object[] row : streamSet.getRows()) {
            parts.add(buildPart(row));
        }
        return parts;
    }

    // A row without a stream is sent as a file reference, otherwise its content is inlined as base64.
    protected Map<String, Object> buildPart(Object[] streamRow) {
        // Column 0 holds the file URI and column 1 the optional InputStream.
        Map<String, Object> partMap = new HashMap<String, Object>();
        if (streamRow[1] == null) {
            Map<String, String> fileData = new HashMap<>();
            fileData.put("mimeType", mimeType);
            fileData.put("fileUri", (String) streamRow[0]);
            partMap.put("fileData", fileData);
        } else {
            Map<String, String> inlineData = new HashMap<>();
            inlineData.put("mimeType", mimeType);
            try {
                byte[] bytes = InputStreamUtils
                        .readInputStream((InputStream) streamRow[1], -1);
                String data = Base64.encodeBase64String(bytes);
                inlineData.put("data", data);
                partMap.put("inlineData", inlineData);
            } catch (IOException e) {
                // The read failure is rethrown unchecked, which aborts the whole request.
                throw new OperationRuntimeException(e);
            }

        }
        // Every part gets the same offsets. For example, start 5 and end 20 give {"startOffset":
        // {"seconds": 5}, "endOffset": {"seconds": 20}}.
        if (mimeType.startsWith("video")) {
            Map<String, Object> videoMetadata = new HashMap<>();
            Map<String, Object> startOffset = new HashMap<>();
            startOffset.put("seconds", this.startOffset);
            videoMetadata.put("startOffset", startOffset);
            Map<String, Object> endOffset = new HashMap<>();
            endOffset.put("seconds", this.endOffset);
            videoMetadata.put("endOffset", endOffset);
            partMap.put("videoMetadata", videoMetadata);
        }
        return partMap;
    }

    @Override
    protected void isValidate(String s, Object o) {
        // Only the first streamed chunk is checked. If it carries an error object, that object's
        // message becomes an InvokeMooException.
        JsonArray ja = (JsonArray) o;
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
        // The text of the first part of the first candidate in each chunk is appended in order, so
        // chunks "Hel" and "lo" yield the one-element list ["Hello"].
        List<String> texts = new LinkedList<String>();
        StringBuilder sbud = new StringBuilder();
        JsonArray ja = (JsonArray) result;
        for (int i = 0; i < ja.size(); i++) {
            JsonObject jo = (JsonObject) ja.get(i);
            JsonArray candidates = jo.getAsJsonArray("candidates");
            JsonObject jo2 = (JsonObject) candidates.get(0);
            JsonObject jContent = (JsonObject) jo2.get("content");
            JsonArray jPart = (JsonArray) jContent.get("parts");
            JsonObject jText = (JsonObject) jPart.get(0);
            sbud.append(jText.get("text").getAsString());
        }
        texts.add(sbud.toString());

        return texts;
    }

    @Override
    protected void reportBankSlip(Object result) {
        JsonArray ja = (JsonArray) result;
        // Usage is read from the last streamed chunk only. It is reported as three amounts: input,
        // output and total tokens.
        JsonObject jo = (JsonObject) ja.get(ja.size() - 1);
        JsonObject usage = jo.getAsJsonObject("usageMetadata");
        BigDecimal input = usage.get("promptTokenCount").getAsBigDecimal();
        getEngineContext().reportBankSlip(id,
                authSettingsServiceParameter.getServiceId(),
                "textGenerator.input", input, null);
        BigDecimal output = usage.get("candidatesTokenCount").getAsBigDecimal();
        getEngineContext().reportBankSlip(id,
                authSettingsServiceParameter.getServiceId(),
                "textGenerator.output", output, null);
        BigDecimal total = usage.get("totalTokenCount").getAsBigDecimal();
        getEngineContext().reportBankSlip(id,
                authSettingsServiceParameter.getServiceId(),
                "textGenerator.total", total, null);
    }

    @Override
    protected int countTokens(String prompt) {
        // Estimates about four characters per token, with integer division: 1000 characters count
        // as 250 tokens, and 3 characters count as 0.
        return prompt.length() / 4;
    }

    @Override
    protected int getMaxContextLength() {
        // A fixed context limit of 16000 tokens is reported.
        return 16000;
    }

    @Override
    protected RequestBuilder getRequestBuilder() {
        return RequestBuilder.post();
    }
}

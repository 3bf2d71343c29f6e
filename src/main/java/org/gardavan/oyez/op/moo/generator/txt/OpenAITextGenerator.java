/*
 * Generates text from prompts through an HTTP completions service by filling in the
 * request-building, validation and parsing hooks of its parent. presetAttributes pulls the model
 * name out of the shared model parameter map, resolves its context length and token encoding, and
 * adds sampling settings to that map. preDealRequestParams builds one request from a prompt by
 * copying those settings and adding the model, the prompt and a max_tokens budget based on a token
 * count. isValidate checks each response, extractTexts splits it into texts, and reportBankSlip
 * reports token usage for the default endpoint only. Requests are sent as POST with bearer-token
 * JSON headers.
 */
package org.gardavan.oyez.op.moo.generator.txt;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.knuddels.jtokkit.api.Encoding;
import com.knuddels.jtokkit.api.EncodingType;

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
import org.gardavan.moo.exception.InvokeMooException;
import org.gardavan.moo.util.LLModelUtils;
import org.gardavan.moo.util.ModelType;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.util.http.HttpRequestHeaderHelper;

@OpDefiner(name = "OpenAITextGenerator",
        type = "Processing",
        version = "1.0",
        portrait = "",
        computionFramework = "oyez",
        tags = {},
        inputPorts = @Port(
                name = "promptIn",
                flowDataType = "/prompt",
                option = true
        ),
        outputPorts = @Port(
                name = "dataOut",
                flowDataType = "/textGen",
                option = true
        ),
        parameters = "<parameters></parameters>",
        compoxes = {
        }
)
public class OpenAITextGenerator extends WebTextGenerator {

    // Default completions endpoint; reportBankSlip reports usage only when requestUrl equals this
    // string exactly.
    public static final String REQUEST_URL =
            "https://api.openai.com/v1/completions";

    public static final String PARAM_MODEL = "model";

    // Parameter names read only when the model is not recognized, so the encoder and context
    // length can be supplied by hand.
    public static final String PARAM_TOKEN_ENCODER = "tokenEncoder";
    public static final String PARAM_MAX_CONTEXT_LENGTH = "maxContextLength";

    public static final String PARAM_N = "n";

    public static final String PARAM_MAX_TOKENS = "max_tokens";

    // Model name taken out of modelParamMap; it is sent only through the model field that
    // preDealRequestParams adds.
    protected String model;
    protected int maxContextLength;
    protected Encoding enc;

    public OpenAITextGenerator(FlowNodeMetadata operatorMetadata,
                               FlowNode parent,
                               EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        super.presetAttributes(groupParameter);
        // Removing modelName keeps it out of the parameter map that requests copy, so it is not
        // sent under that key.
        model = (String) this.modelParamMap.remove("modelName");
        initializeModelType(model);
        // n and best_of are read from the group parameter, while top_p and the two penalties come
        // from the operator's parameters; their defaults are 1, 1, 1.0, 0 and 0.
        modelParamMap.put(PARAM_N, groupParameter.getParameterValueAsInt("num_return_sequences", 1));
        modelParamMap.put("top_p", parameters.getParameterValueAsDouble("top_p", 1.0));
        modelParamMap.put("frequency_penalty", parameters.getParameterValueAsDouble("frequency_penalty", 0d));
        modelParamMap.put("presence_penalty", parameters.getParameterValueAsDouble("presence_penalty", 0d));
        modelParamMap.put("best_of", groupParameter.getParameterValueAsInt("best_of", 1));
    }

    protected void initializeModelType(String model) {
        try {
            // A recognized model supplies its own context length and encoding.
            ModelType modelType = LLModelUtils.getModelType(model);
            this.maxContextLength = modelType.getMaxContextLength();
            this.enc = LLModelUtils.getTokenEncoding(modelType);
        } catch (Throwable t) {
            this.maxContextLength =
                    this.parameters.getParameterValueAsInt(PARAM_MAX_CONTEXT_LENGTH, 8193);
            String encoding = this.parameters.getParameterValue(PARAM_TOKEN_ENCODER,
                    EncodingType.CL100K_BASE.name());
            this.enc = LLModelUtils.getTokenEncoding(EncodingType.valueOf(encoding));
        }
    }

    protected Map<String, String> buildRequestParams(
            Map<String, Object> requestParams) {
        return null;
    }

    protected void initializeHeaderMap() {
        // The access token from authSettings is sent as a bearer credential, so authSettings must
        // be set before this runs.
        headerMap.put(
                "Authorization",
                String.format(
                        "Bearer %s",
                        this.authSettings.getAccessToken()));
        headerMap.put(
                "Content-Type",
                "application/json;charset=utf-8");
        headerMap.put(
                "Connection",
                "keep-alive");
        HttpRequestHeaderHelper.prepareRequestHeaders(headerMap);
    }

    protected Map<String, Object> preDealRequestParams(
            String prompt, int tokens, Map<String, Object> llmParams) {
        // Copies the shared settings so that per-prompt fields never leak into llmParams.
        Map<String, Object> requestParams = new HashMap<>(llmParams);
        requestParams.put(PARAM_MODEL, model);
        // Whatever the prompt leaves of the context becomes the completion budget: a 4097-token
        // context and a 97-token prompt give max_tokens 4000.
        requestParams.put(PARAM_MAX_TOKENS, getMaxContextLength() - tokens);
        requestParams.put("prompt", prompt);
        return requestParams;
    }

    protected void isValidate(String text, Object result) {
        JsonObject jo = (JsonObject) result;
        // A response without an error object passes; otherwise its message is thrown as
        // InvokeMooException. The text argument is not consulted.
        JsonObject error = (JsonObject) jo.get("error");
        if (error == null) {
            return;
        }
        String msg = error.get("message").getAsString();
        throw new InvokeMooException(msg);
    }

    protected List<String> extractTexts(Object result) {
        List<String> texts = new LinkedList<>();
        JsonObject jo = (JsonObject) result;
        JsonArray choices = jo.getAsJsonArray("choices");
        // An empty choices array yields an empty list.
        if (choices.size() == 0) {
            return texts;
        }
        for (int i = 0; i < choices.size(); i++) {
            JsonObject r = (JsonObject) choices.get(i);
            String text = r.get("text").getAsString();
            // Each choice's text keeps its order and loses leading and trailing spaces, carriage
            // returns, newlines and tabs.
            text = StringUtils.strip(text, " \r\n\t");
            texts.add(text);
        }
        return texts;
    }

    protected void reportBankSlip(Object result) {
        // Usage is reported only for the default endpoint, not for other URLs.
        if (!this.requestUrl.equals(REQUEST_URL)) {
            return;
        }
        JsonObject jo = (JsonObject) result;
        JsonObject usage = jo.getAsJsonObject("usage");
        // Prompt and completion token counts are reported separately under textGenerator.input and
        // textGenerator.output, both tagged with this node's id and the service id.
        BigDecimal input = usage.get("prompt_tokens").getAsBigDecimal();
        getEngineContext().reportBankSlip(
                id,
                this.authSettingsServiceParameter.getServiceId(),
                "textGenerator.input",
                input,
                null);
        BigDecimal output = usage.get("completion_tokens").getAsBigDecimal();
        getEngineContext().reportBankSlip(
                id,
                this.authSettingsServiceParameter.getServiceId(),
                "textGenerator.output",
                output,
                null);
    }

    protected int countTokens(String prompt) {
        // Relies on enc, which initializeModelType sets during presetAttributes.
        return this.enc.countTokens(prompt);
    }

    protected int getMaxContextLength() {
        return maxContextLength;
    }

    protected RequestBuilder getRequestBuilder() {
        // Requests go out as POST, which carries the JSON body named in the headers.
        return RequestBuilder.post();
    }
}

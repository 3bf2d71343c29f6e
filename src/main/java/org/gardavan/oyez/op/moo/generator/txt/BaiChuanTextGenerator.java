/*
 * Sends each prompt to REQUEST_URL as a single-turn chat-completions POST with no history kept
 * between calls. presetAttributes reads the proxy setting, auth and sampling parameters into
 * modelParamMap. preDealRequestParams wraps the prompt as the only user message. isValidate raises
 * InvokeMooException on error payloads, extractTexts returns the content of each choice, and
 * reportBankSlip reports prompt and completion token usage separately.
 */
package org.gardavan.oyez.op.moo.generator.txt;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.footstone.auth.utils.AuthSettingsServiceUtils;
import org.gardavan.moo.exception.InvokeMooException;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.gardavan.sengee.opa.SettingServiceParameter;
import org.gardavan.util.http.HttpRequestHeaderHelper;

@OpDefiner(name = "BaiChuanTextGenerator", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", tags = {}, inputPorts = {
        @Port(name = "promptIn", flowDataType = "/prompt", option = true)}, outputPorts = {
        @Port(name = "dataOut", flowDataType = "/textGen", option = true)}, parameters = "<parameters></parameters>", compoxes = {})
public class BaiChuanTextGenerator extends WebTextGenerator {

    public BaiChuanTextGenerator(FlowNodeMetadata operatorMetadata, FlowNode parent,
                                 EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        // Every request from this operator goes to this one endpoint, fixed at construction.
        this.requestUrl = REQUEST_URL;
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
        // Input and output token counts are reported as two separate entries against the auth
        // service id.
        JsonObject usage = jo.get("usage").getAsJsonObject();
        BigDecimal input = usage.get("prompt_tokens").getAsBigDecimal();
        getEngineContext().reportBankSlip(super.id,
                authSettingsServiceParameter.getServiceId(),"textGenerator.input",input,null);
        BigDecimal output = usage.get("completion_tokens").getAsBigDecimal();
        getEngineContext().reportBankSlip(super.id,
                authSettingsServiceParameter.getServiceId(),"textGenerator.output",output,null);
    }

    @Override
    protected Map<String, Object> preDealRequestParams(String prompt, int tokens,
                                                       Map<String, Object> requestParams) {
        // A copy, so the caller's requestParams is not changed; the tokens argument is not used
        // here.
        Map<String, Object> params = new HashMap<>(requestParams);
        Map<String,String> messages = new HashMap<>();
        messages.put("role","user");
        messages.put("content",prompt);
        // The messages array always holds exactly one user message, so earlier prompts never reach
        // the model.
        params.put("messages",new Map[]{messages});
        return params;
    }

    @Override
    protected List<String> extractTexts(Object response) {
        List<String> texts = new LinkedList<>();
        JsonObject jo = (JsonObject) response;
        // One string per choice, in response order; an empty choices array gives an empty list.
        JsonArray choices = jo.get("choices").getAsJsonArray();
        choices.forEach(v ->
                texts.add(v.getAsJsonObject()
                        .get("message").getAsJsonObject()
                        .get("content").getAsString()));
        return texts;
    }

    @Override
    protected void initializeHeaderMap() {
        // The header takes the access token from authSettings, which must already be filled in.
        headerMap.put("Authorization", String.format("Bearer %s",
                authSettings.getAccessToken()));
        headerMap.put("Content-Type","application/json;charset=utf-8");
        headerMap.put("Connection", "keep-alive");
        HttpRequestHeaderHelper.prepareRequestHeaders(headerMap);
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        GroupParameter httpProxyParameter = (GroupParameter) parameters
                .getParameter(SengeeOperatorConstants.PARAM_SETTING_SERVICE);
        if (httpProxyParameter != null)
            this.settingServiceParameter = new SettingServiceParameter(httpProxyParameter);

        authSettingsServiceParameter = AuthSettingsServiceUtils.readAuthServiceParameter(groupParameter);

        // Defaults are used when a parameter is not set: temperature 0.3, top_p 0.85, top_k 5;
        // search enhancement defaults to false.
        float temperature = parameters.getParameterValueAsFloat("temperature", 0.3f);
        float top_p = parameters.getParameterValueAsFloat("top_p", 0.85f);
        int top_k = parameters.getParameterValueAsInt("top_k", 5);
        modelParamMap.put("temperature", temperature);
        modelParamMap.put("top_p", top_p);
        modelParamMap.put("top_k", top_k);

        boolean with_search_enhance = parameters.getParameterValueAsBoolean("with_search_enhance",false);
        modelParamMap.put("with_search_enhance", with_search_enhance);

        // The model name is passed on as given, and no context limit is picked from it here.
        String modelName = parameters.getParameterValue("model");
        modelParamMap.put("model", modelName);
    }

    private void readKnowledgeBase(){
    }

    public static final String REQUEST_URL = "https://api.baichuan-ai.com/v1/chat/completions";
}

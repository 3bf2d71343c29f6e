/*
 * Sends one text value per row to a remote embeddings endpoint over POST and turns the JSON reply
 * into a single 1024-float vector. presetAttributes reads proxy, auth and column settings into
 * inherited fields, initializeHeaderMap builds bearer-token headers, and preDealRequestParams
 * forms the request body. Each reply passes through isValidate, which turns error payloads into
 * InvokeMooException. extractEmbeddings then parses the vector, and reportBankSlip reports token
 * counts under this node id and the auth service id.
 */
package org.gardavan.oyez.op.moo.embedding.txt;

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
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.gardavan.sengee.opa.SettingServiceParameter;
import org.gardavan.util.http.HttpRequestHeaderHelper;

@OpDefiner(name = "BaiChuanTextEmbedding", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", tags = {}, inputPorts = {
        @Port(name = "dataIn", flowDataType = "/", option = true)}, outputPorts = {
        @Port(name = "embeddingOut", flowDataType = "/embedding/txt", option = true)}, parameters = "<parameters></parameters>", compoxes = {})
public class BaiChuanTextEmbedding extends WebTextEmbedding {

    public BaiChuanTextEmbedding(FlowNodeMetadata operatorMetadata, FlowNode parent,
                                 EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        // Assigned after super so that this endpoint replaces any URL the base constructor set.
        this.requestUrl = REQUEST_URL;
    }

    @Override
    protected RequestBuilder getRequestBuilder() {
        return RequestBuilder.post();
    }

    @Override
    protected Map<String, Object> preDealRequestParams(Object[] objects,
                                                       Map<String, Object> llmParams) {
        // A new map, so nothing from llmParams reaches the request body.
        Map<String, Object> requestParams = new HashMap<>();
        // The cell at the inherited columnIndex is sent without conversion, so its own type
        // reaches the JSON body; an index past the row's end throws
        // ArrayIndexOutOfBoundsException.
        requestParams.put("input",objects[columnIndex]);
        requestParams.put("model",MODEL_NAME);
        return requestParams;
    }

    @Override
    protected void isValidate(String source, Object response) {
        // Same rule as the chat operators: a nested "error" message, or a top-level "code" with
        // its "message", raises InvokeMooException.
        JsonObject jo = (JsonObject) response;
        if (jo.get("error") != null){
            // If "error" is not an object holding a string "message", Gson throws its own
            // exception here instead of InvokeMooException.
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
        // Prompt tokens come from usage.prompt_tokens; the response must contain a "usage" object
        // or this throws.
        JsonObject usage = jo.get("usage").getAsJsonObject();
        BigDecimal input = usage.get("prompt_tokens").getAsBigDecimal();
        getEngineContext().reportBankSlip(super.id,
                authSettingsServiceParameter.getServiceId(),"textGenerator.input",input,null);
        // The output figure is the smaller of total_tokens and prompt_tokens. With prompt 12 and
        // total 12 it is 12, and with prompt 12 and total 20 it is still 12, so it never exceeds
        // the input figure.
        BigDecimal output = usage.get("total_tokens").getAsBigDecimal();
        getEngineContext().reportBankSlip(super.id,
                authSettingsServiceParameter.getServiceId(),"textGenerator.output",output.min(input),null);
    }

    @Override
    protected List<float[]> extractEmbeddings(Object response) {
        List<float[]> embeddings = new LinkedList<>();
        // The returned list always holds exactly one 1024-value array. If "data" is empty, that
        // array stays all zeros.
        float[] floats = new float[1024];
        JsonObject jo = (JsonObject) response;
        JsonArray data = jo.get("data").getAsJsonArray();
        // Every entry writes into the same array, so with two entries only the second one's first
        // 1024 values remain; values past index 1023 are ignored.
        for (int i = 0;i < data.size();i++){
            JsonArray embedding = data.get(i).getAsJsonObject().get("embedding").getAsJsonArray();
            // Each embedding must have at least 1024 values, or JsonArray.get throws
            // IndexOutOfBoundsException.
            for (int j = 0;j < 1024;j++){
                floats[j] = embedding.get(j).getAsFloat();
            }
        }
        // One array is added no matter how many entries "data" held.
        embeddings.add(floats);
        return embeddings;
    }

    @Override
    protected void initializeHeaderMap() {
        // authSettings must be set before this runs, because its access token is read directly and
        // a null would throw NullPointerException.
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
        // Without the setting-service group, settingServiceParameter keeps whatever value it
        // already had.
        if (httpProxyParameter != null)
            this.settingServiceParameter = new SettingServiceParameter(httpProxyParameter);

        // reportBankSlip later reads the service id from this value.
        authSettingsServiceParameter = AuthSettingsServiceUtils.readAuthServiceParameter(groupParameter);

        // No model parameters are read here because the model name is fixed to MODEL_NAME.
        idColumn = parameters.getParameterValue("idColumn");
        columnName = parameters.getParameterValue("columnName");
    }


    public static final String REQUEST_URL = "https://api.baichuan-ai.com/v1/embeddings";
    // Sent as "model" on every request; no parameter overrides it.
    protected static final String MODEL_NAME = "Baichuan-Text-Embedding";
}

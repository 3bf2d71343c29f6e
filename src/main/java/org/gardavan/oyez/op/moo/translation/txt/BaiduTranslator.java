/*
 * Translates one column of each input row through a remote translation service and returns the
 * translated text joined into one string. presetAttributes fixes the source and target languages
 * and the request URL. preDealRequestParams builds the body from those languages plus the column
 * value, and buildRequestParams supplies the access token. Each reply passes isValidate before
 * extractTranslations joins its translated segments.
 */
package org.gardavan.oyez.op.moo.translation.txt;

import com.google.gson.JsonArray;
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
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.util.http.HttpRequestHeaderHelper;

/**
 * 百度文本翻译调用器
 */
@OpDefiner(name = "BaiduTranslator", type = "Processing", version = "1.0", portrait = "",
        computionFramework = "oyez",
        inputPorts = { @Port(name = "dataIn", flowDataType = "/", option = true) },
        outputPorts = { @Port(name = "dataOut", flowDataType = "/translation/txt",
                option = true) },
        parameters = "<parameters></parameters>", compoxes = {})
public class BaiduTranslator extends WebTextTranslation {

    public static final String REQUEST_URL = "https://aip.baidubce.com/rpc/2.0/mt/texttrans/v1";

    public static final String REQUEST_PARAM_FROM = "from";

    public static final String REQUEST_PARAM_TO = "to";

    public static final String REQUEST_PARAM_QUERY    = "q";

    protected String          fromLang;

    protected String          toLang;


    public BaiduTranslator(FlowNodeMetadata operatorMetadata,
            FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        super.presetAttributes(groupParameter);
        modelParamMap.remove("modelName");
        // The source language defaults to "auto" and the target language to "zh" when the
        // parameters leave them out.
        modelParamMap.put("from", parameters.getParameterValue("src_lang", "auto"));
        modelParamMap.put("to", parameters.getParameterValue("tgt_lang", "zh"));
        // The URL is a constant, unlike the generator, which rebuilds its URL whenever it gets a
        // new token.
        requestUrl = REQUEST_URL;
    }

    @Override
    protected void initializeHeaderMap() {
        headerMap.put("Content-Type", "application/json;charset=utf-8");
        headerMap.put("Connection", "keep-alive");
        HttpRequestHeaderHelper.prepareRequestHeaders(headerMap);
    }

    @Override
    protected RequestBuilder getRequestBuilder() {
        return RequestBuilder.post();
    }

    @Override
    protected Map<String, Object> preDealRequestParams(Object[] objects,
            Map<String, Object> extraParams) {
        Map<String, Object> formParams = new HashMap<>();
        // The request body is a new map, so adding the query does not change modelParamMap between
        // rows.
        formParams.putAll(modelParamMap);
        // Only the configured column of the row is sent as the text to translate.
        formParams.put(REQUEST_PARAM_QUERY, objects[columnIndex]);
        return formParams;
    }

    @Override
    protected Map<String, String> buildRequestParams(
            Map<String, Object> requestParams) {
        Map<String, String> reqParams = new HashMap<>();
        // The returned map holds only access_token, taken from the auth settings, while the
        // translation fields stay in the map built by preDealRequestParams.
        reqParams.put("access_token", authSettings.getAccessToken());
        return reqParams;
    }

    @Override
    protected List<String> extractTranslations(Object response) {
        StringBuilder sbud = new StringBuilder();
        JsonObject jo = (JsonObject)response;
        JsonObject result = jo.getAsJsonObject("result");
        JsonArray ja = result.getAsJsonArray("trans_result");
        // Example: segments "a" and "b" give "a\nb\n", with a newline after every segment
        // including the last, and an empty array gives "".
        for(int i = 0; i < ja.size(); i++){
            JsonObject j = (JsonObject)ja.get(i);
            JsonElement je =  j.get("dst");
            sbud.append(je.getAsString());
            sbud.append("\n");
        }
        List<String> translations = new LinkedList<>();
        // All segments go into one string, so the list always holds a single translation.
        translations.add(sbud.toString());
        return translations;
    }

    @Override
    protected void isValidate(String requestUri, Object result) {
        JsonObject jo = (JsonObject)result;
        JsonElement je = jo.get("error_code");
        // As in the generator, any reply that lacks "error_code" is treated as a success.
        if(je == null){
            return;
            //没有error_code，正确的返回码
        }
        je = jo.get("error_msg");
        // The request URI is included in the message so a failure can be tied to its endpoint.
        throw new OperationRuntimeException(String.format("Request uri(%s) failed! Reason : %s", requestUri, je.getAsString()));
        //有error_code，错误的返回码
    }

    @Override
    protected void buildFeatureStates() {
    }
}

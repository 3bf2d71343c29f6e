/*
 * Reads the image in each input row's stream, sends it to a remote OCR endpoint and returns the
 * recognized text. presetAttributes picks general or accurate mode and stores the matching
 * language type in modelParamMap. preDealRequestParams then Base64-encodes the image, adds that
 * language type and points requestUrl at the endpoint for the chosen mode. The access token goes
 * as a separate request parameter, replies with an error code are rejected, and extractTexts joins
 * all recognized lines into one string.
 */
package org.gardavan.oyez.op.moo.extractor.img;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.util.http.HttpRequestHeaderHelper;
import org.gardavan.util.io.InputStreamUtils;

@OpDefiner(name = "BaiduOCRExtractor", type = "Reader", version = "1.0", portrait = "", computionFramework = "oyez",
        inputPorts = {@Port(name = "streamIn", flowDataType = "/dataStream", option = true)},
        outputPorts = {@Port(name = "dataOut", flowDataType = "/translation/stream", option = true)},
        parameters = "<parameters></parameters>", compoxes = {})
public class BaiduOCRExtractor extends WebImageToText {
    public static final String GENERAL_REQUEST_URL = "https://aip.baidubce.com/rest/2.0/ocr/v1/general_basic";
    public static final String ACCURATE_REQUEST_URL = "https://aip.baidubce.com/rest/2.0/ocr/v1/accurate_basic";

    public static final String REQUEST_PARAM_IMAGE = "image";
    public static final String REQUEST_PARAM_LANGTYPE = "language_type";

    // Set in presetAttributes; it selects both the parameter that supplies the language type and
    // the endpoint used.
    protected boolean accurateMode = false;

    public BaiduOCRExtractor(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        this.requestContentType = ContentType.APPLICATION_FORM_URLENCODED;
    }

    // Empty override, so no feature states are built.
    protected void buildFeatureStates() {
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        super.presetAttributes(groupParameter);
        // Both branches fall back to "CHN_ENG" when unset. Example: with accurateMode true and
        // accurateLangType unset, "CHN_ENG" is stored under "language_type".
        accurateMode = parameters.getParameterValueAsBoolean("accurateMode", false);
        if (!accurateMode) {
            modelParamMap.put(REQUEST_PARAM_LANGTYPE, parameters.getParameterValue("generalLangType", "CHN_ENG"));
        } else {
            modelParamMap.put(REQUEST_PARAM_LANGTYPE, parameters.getParameterValue("accurateLangType", "CHN_ENG"));
        }
    }

    @Override
    protected void initializeHeaderMap() {
        headerMap.put("Content-Type", "application/x-www-form-urlencoded");
        headerMap.put("Connection", "keep-alive");
        HttpRequestHeaderHelper.prepareRequestHeaders(headerMap);
    }

    @Override
    protected RequestBuilder getRequestBuilder() {
        return RequestBuilder.post();
    }

    @Override
    protected Map<String, Object> preDealRequestParams(Object[] objects, Map<String, Object> requestParams) {
        // prepare request params
        byte[] bytes = new byte[0];
        try {
            // Slot 1 of the input row must hold the image as an InputStream; its bytes are
            // Base64-encoded into the "image" field.
            bytes = InputStreamUtils.readInputStream((InputStream) objects[1], -1);
            String imgStr = Base64.encodeBase64String(bytes);
            Map<String, Object> formParams = new HashMap<>();
            formParams.put(REQUEST_PARAM_IMAGE, imgStr);
            // The language type is read from modelParamMap, so presetAttributes must have run
            // first, or the field value is null.
            formParams.put(REQUEST_PARAM_LANGTYPE, modelParamMap.get(REQUEST_PARAM_LANGTYPE));
            // requestUrl is set on every request, with accurate mode overriding the general
            // endpoint.
            this.requestUrl = GENERAL_REQUEST_URL;
            if (this.accurateMode) {
                this.requestUrl = ACCURATE_REQUEST_URL;
            }
            return formParams;
        } catch (IOException e) {
            throw new OperationRuntimeException(e);
        }
    }

    @Override
    protected Map<String, String> buildRequestParams(Map<String, Object> requestParams) {
        Map<String, String> reqParams = new HashMap<>();
        reqParams.put("access_token", authSettings.getAccessToken());
        return reqParams;
    }

    @Override
    protected List<String> extractTexts(Object o) {
        // Each "words" entry is followed by a newline, and the list always holds exactly one
        // string. Example: entries "Hello" and "World" give "Hello\nWorld\n", and an empty
        // "words_result" gives one empty string.
        StringBuilder sbud = new StringBuilder();
        JsonObject jo = (JsonObject) o;
        JsonArray ja = jo.getAsJsonArray("words_result");
        for (int i = 0; i < ja.size(); i++) {
            JsonObject j = (JsonObject) ja.get(i);
            JsonElement words = j.get("words");
            sbud.append(words.getAsString());
            sbud.append("\n");
        }
        List<String> texts = new LinkedList<>();
        texts.add(sbud.toString());
        return texts;
    }

    @Override
    protected void isValidate(String s, Object o) {
        JsonObject jo = (JsonObject) o;
        // Only the presence of "error_code" marks a failure; the text of "error_msg" goes into the
        // exception together with the request URI s.
        JsonElement je = jo.get("error_code");
        if (je != null) {
            je = jo.get("error_msg");
            throw new OperationRuntimeException(String.format("Request uri(%s) failed! "
                    + "Reason : %s", s, je.getAsString()));
        }
    }
}

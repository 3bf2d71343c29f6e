/*
 * Sends the image held in each input row's stream to a remote image-classification endpoint as a
 * form-encoded POST and turns the JSON reply into output rows. Overridden hooks supply each step.
 * preDealRequestParams Base64-encodes the image into an "image" form field, and buildRequestParams
 * adds the access token as a separate parameter. isValidate rejects replies that carry an error
 * code. extractDetections then toRow map each entry of the reply's "result" array to a row with no
 * region.
 */
package org.gardavan.oyez.op.moo.detection.img;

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
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.util.http.HttpRequestHeaderHelper;
import org.gardavan.util.io.InputStreamUtils;

//定义操作构件
@OpDefiner(name = "BaiduOASRecognizer", type = "Reader", version = "1.0", portrait = "", computionFramework = "oyez", inputPorts = {
        @Port(name = "streamIn", flowDataType = "/dataStream", option = true)}, outputPorts = {
        @Port(name = "dataOut", flowDataType = "/d2RegionFeature/text", option = true)}, parameters = "<parameters></parameters>", compoxes = {})
public class BaiduOASRecognizer extends WebImageDetection {
    public static final String REQUEST_URL = "https://aip.baidubce.com/rest/2.0/image-classify/v2/advanced_general";

    public static final String REQUEST_PARAM_IMAGE = "image";

    public BaiduOASRecognizer(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        // The form-encoded body type matches the Content-Type header set in initializeHeaderMap,
        // because the image travels as a form field rather than as JSON.
        this.requestContentType = ContentType.APPLICATION_FORM_URLENCODED;
    }


    @Override
    protected void initializeHeaderMap() {
        headerMap.put("Content-Type", "application/x-www-form-urlencoded");
        headerMap.put("Connection", "keep-alive");
        // Called after the fixed entries are in place, so the helper sees the complete map.
        HttpRequestHeaderHelper.prepareRequestHeaders(headerMap);
    }

    @Override
    protected RequestBuilder getRequestBuilder() {
        return RequestBuilder.post();
    }

    @Override
    protected List<Object[]> extractDetections(Object o) {
        // Each element of "result" becomes a four-slot row {name, root, keyword, score}; if
        // "result" or one of these keys is absent, Gson's get returns null and the following call
        // throws.
        JsonObject jo = (JsonObject) o;
        List<Object[]> rows = new LinkedList<>();
        JsonArray ja = jo.getAsJsonArray("result");
        // Example: an element {"keyword":"cat","root":"animal","score":0.9} yields {name,
        // "animal", "cat", 0.9}, which toRow later reorders.
        for (int i = 0; i < ja.size(); i++) {
            Object[] row = new Object[4];
            row[0] = name;
            JsonObject j = (JsonObject) ja.get(i);
            row[1] = j.get("root").getAsString();
            row[2] = j.get("keyword").getAsString();
            row[3] = j.get("score").getAsDouble();
            rows.add(row);
        }
        return rows;
    }

    // The base's rows are {streamName, label, score, x, y, width, height, content}: a result has no
    // region, so it gives the keyword as label, its score, and its root as content.
    @Override
    protected Object[] toRow(String streamName, Object[] row) {
        // Example: {name, "animal", "cat", 0.9} becomes {streamName, "cat", 0.9, null, null, null,
        // null, "animal"}; slot 0 of the input row is replaced by streamName.
        return new Object[] {streamName, row[2], row[3], null, null, null, null, row[1]};
    }

    @Override
    protected Map<String, Object> preDealRequestParams(Object[] objects, Map<String, Object> requestParams) {
        // prepare request params
        byte[] bytes = new byte[0];
        try {
            // Slot 1 of the input row must hold the image as an InputStream; its bytes are
            // Base64-encoded, so the form field is about four thirds the size of the image.
            bytes = InputStreamUtils.readInputStream((InputStream) objects[1], -1);
            String imgStr = Base64.encodeBase64String(bytes);
            // A fresh map is returned and the incoming requestParams is not used, so the body
            // carries only the image field.
            Map<String, Object> formParams = new HashMap<>();
            formParams.put(REQUEST_PARAM_IMAGE, imgStr);
            return formParams;
        } catch (IOException e) {
            throw new OperationRuntimeException(e);
        }
    }

    @Override
    protected Map<String, String> buildRequestParams(Map<String, Object> requestParams) {
        Map<String, String> reqParams = new HashMap<>();
        // The token comes from authSettings and is sent apart from the form body.
        reqParams.put("access_token", authSettings.getAccessToken());
        return reqParams;
    }

    @Override
    protected void isValidate(String s, Object o) {
        JsonObject jo = (JsonObject) o;
        // Only the presence of "error_code" marks a failure, and its value is not checked; the
        // text of "error_msg" goes into the exception together with the request URI s.
        JsonElement je = jo.get("error_code");
        if (je != null) {
            je = jo.get("error_msg");
            throw new OperationRuntimeException(String.format("Request uri(%s) failed! "
                    + "Reason : %s", s, je.getAsString()));
        }
    }
}

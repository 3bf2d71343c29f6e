/*
 * Sends the text of one cell per input row to a remote embedding service and turns each JSON reply
 * into a float vector. The overridden hooks cover each step of a call: presetAttributes reads the
 * column names and auth settings, and initializeHeaderMap signs a JWT from the access token into
 * the Authorization header. preDealRequestParams builds the POST body, and isValidate checks the
 * reply code. reportBankSlip records token usage, and extractEmbeddings reads out the vector.
 */
package org.gardavan.oyez.op.moo.embedding.txt;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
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

/**
 * Turns the text of each input row into one embedding vector through the text_embedding endpoint.
 */
@OpDefiner(name = "ZhiPuTextEmbedding", type = "Processing", version = "1.0", portrait = "", computionFramework =
        "oyez", //
        tags = {}, //
        inputPorts = {@Port(name = "dataIn", option = true, flowDataType = "/")}, //
        outputPorts = {@Port(name = "embeddingOut", option = true, flowDataType = "/embedding/txt")}, //
        parameters = "<parameters></parameters>", //
        compoxes = {})
public class ZhiPuTextEmbedding extends WebTextEmbedding {

    public static final String REQUEST_URL = "https://open.bigmodel.cn/api/paas/v3/model-api/text_embedding/invoke";

    protected float temperature;

    public ZhiPuTextEmbedding(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);

        // Set after the super constructor returns, so this URL replaces any value the parent
        // assigned to requestUrl.
        requestUrl = REQUEST_URL;
    }

    @Override
    protected RequestBuilder getRequestBuilder() {
        return RequestBuilder.post();
    }

    @Override
    protected Map<String, Object> preDealRequestParams(Object[] objects, Map<String, Object> map) {
        // A new map is built for each row, but the parameter map is placed into it by reference,
        // not copied.
        Map<String, Object> requestParams = new HashMap<>();
        // The columnIndex cell is sent unchanged as the prompt. The model parameter map goes in as
        // the nested "parameters" object.
        requestParams.put("prompt", objects[columnIndex]);
        requestParams.put("parameters", map);
        return requestParams;
    }

    @Override
    protected void isValidate(String s, Object o) {
        // Only code 200 passes. A missing code counts as failure, and a response without msg fails
        // with a NullPointerException.
        JsonObject jo = (JsonObject) o;
        if (jo.get("code") != null) {
            int code = jo.get("code").getAsInt();
            if (code == 200) {
                return;
            }
        }
        String msg = jo.get("msg").getAsString();
        throw new InvokeMooException(msg);
    }


    @Override
    protected void reportBankSlip(Object result) {
        JsonObject jo = (JsonObject) result;
        JsonObject data =
                jo.getAsJsonObject("data");

        // A reply without data or usage fails here with a NullPointerException, so usage is
        // reported only for well-formed replies.
        JsonObject usage = data.get("usage").getAsJsonObject();

        BigDecimal input = usage.get("prompt_tokens").getAsBigDecimal();

        // Input and output counts are reported as two separate entries under the same id and
        // service id. For example, usage {prompt_tokens: 12, completion_tokens: 0} reports 12 as
        // input and 0 as output.
        getEngineContext().reportBankSlip(id, authSettingsServiceParameter.getServiceId(), "textGenerator.input", input,
                null);

        BigDecimal output = usage.get("completion_tokens").getAsBigDecimal();

        getEngineContext().reportBankSlip(id, authSettingsServiceParameter.getServiceId(), "textGenerator.output",
                output, null);
    }

    @Override
    protected List<float[]> extractEmbeddings(Object o) {
        List<float[]> embeddings = new LinkedList<>();
        // The buffer is fixed at 1024 entries. A shorter response leaves the remaining entries at
        // 0.0f.
        float[] floats = new float[1024];

        JsonObject jo = (JsonObject) o;
        JsonObject data = jo.getAsJsonObject("data");
        // The vector is read from data.embedding, not from a choices list, despite the local name.
        JsonArray choices = data.get("embedding").getAsJsonArray();
        for (int i = 0; i < choices.size(); i++) {
            floats[i] = choices.get(i).getAsFloat();
        }
        // Exactly one vector is produced per response.
        embeddings.add(floats);
        return embeddings;
    }

    @Override
    protected void initializeHeaderMap() {
        // The token is signed once, at the moment the header map is built, so its exp is fixed
        // from that moment.
        headerMap.put("Authorization", String.format("Bearer %s", buildJWTToken()));
        headerMap.put("Content-Type", "application/json;charset=utf-8");
        headerMap.put("Connection", "keep-alive");

        // The helper is applied after the three fixed headers have been put into headerMap.
        HttpRequestHeaderHelper.prepareRequestHeaders(headerMap);
    }

    // The token must be "key.secret". With "abc.xyz", api_key is "abc" and "xyz" signs with
    // HMAC-SHA256. The default lifetime is 100000 ms past the current epoch millisecond.
    protected String buildJWTToken() {
        String accessToken = authSettings.getAccessToken();
        // An access token without a dot leaves tokens with one element, so tokens[1] below throws
        // ArrayIndexOutOfBoundsException.
        String[] tokens = accessToken.split("\\.");

        Map<String, Object> header = new HashMap<>();
        header.put("alg", "HS256");
        header.put("sign_type", "SIGN");

        Map<String, Object> payload = new HashMap<>();
        payload.put("api_key", tokens[0]);
        // exp is stored in epoch milliseconds, not seconds. With the default 100000 it lies 100
        // seconds ahead. The clock is read again for timestamp, so the two values can differ by a
        // few milliseconds.
        payload.put("exp",
                System.currentTimeMillis() + parameters.getParameterValueAsLong("expireTime", 100000));
        payload.put("timestamp", System.currentTimeMillis());

        return JWT.create().withPayload(payload).withHeader(header).sign(Algorithm.HMAC256(tokens[1]));
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        GroupParameter httpProxyParameter =
                (GroupParameter) parameters.getParameter(SengeeOperatorConstants.PARAM_SETTING_SERVICE);
        // When the setting-service group is absent, settingServiceParameter keeps whatever value
        // it already had.
        if (httpProxyParameter != null) {
            settingServiceParameter = new SettingServiceParameter(httpProxyParameter);
        }
        // Auth settings are read from the group passed in, unlike the setting-service group, which
        // comes from the operator's parameters.
        authSettingsServiceParameter = AuthSettingsServiceUtils.readAuthServiceParameter(groupParameter);

        // These two values come from the operator's own parameters, not from groupParameter.
        idColumn = parameters.getParameterValue("idColumn");
        columnName = parameters.getParameterValue("columnName");
    }
}

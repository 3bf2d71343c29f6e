/*
 * Generates text from one prompt by calling a hosted chat model endpoint with a JWT bearer token,
 * and returns the content of every choice in the reply. presetAttributes loads proxy and auth
 * settings and puts the sampling values temperature and top_p into modelParamMap.
 * initializeHeaderMap signs a fresh token into the Authorization header. The JSON reply is checked
 * by isValidate, its token usage reported by reportBankSlip, and its texts pulled out by
 * extractTexts. Token building, validation and billing follow the same rules as the conversation
 * operator above.
 */
package org.gardavan.oyez.op.moo.generator.tx;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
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
import org.gardavan.oyez.op.moo.generator.txt.WebTextGenerator;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.gardavan.sengee.opa.SettingServiceParameter;
import org.gardavan.util.http.HttpRequestHeaderHelper;

@OpDefiner(name = "ZhiPuTextGenerator", type = "Processing", version = "1.0", portrait = "", computionFramework =
        "oyez", //
        tags = {}, //
        inputPorts = {@Port(name = "promptIn", option = true, flowDataType = "/prompt")}, //
        outputPorts = {@Port(name = "dataOut", option = true, flowDataType = "/textGen")}, //
        parameters = "<parameters></parameters>", //
        compoxes = {})
public class ZhiPuTextGenerator extends WebTextGenerator {

    // Endpoint that the constructor copies into requestUrl.
    public static final String REQUEST_URL = "https://open.bigmodel.cn/api/paas/v3/model-api/chatglm_turbo/invoke";

    // Sampling values read in presetAttributes, defaulting to 0.95 and 0.7 when the group gives no
    // value.
    protected float temperature;
    protected float top_p;

    public static final String PARAM_PARAMS = "parameters";

    public ZhiPuTextGenerator(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);

        requestUrl = REQUEST_URL;
    }

    @Override
    protected void isValidate(String s, Object o) {
        // Anything but a "code" field equal to 200, including no code at all, throws
        // InvokeMooException with the response's "msg" text.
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

        // Prompt tokens are reported as input and completion tokens as output, as two entries
        // against the auth service id.
        JsonObject usage = data.get("usage").getAsJsonObject();

        BigDecimal input = usage.get("prompt_tokens").getAsBigDecimal();

        getEngineContext().reportBankSlip(id, authSettingsServiceParameter.getServiceId(), "textGenerator.input", input,
                null);

        BigDecimal output = usage.get("completion_tokens").getAsBigDecimal();

        getEngineContext().reportBankSlip(id, authSettingsServiceParameter.getServiceId(), "textGenerator.output",
                output, null);
    }

    @Override
    protected List<String> extractTexts(Object o) {
        List<String> texts = new LinkedList<>();

        JsonObject jo = (JsonObject) o;
        JsonObject data =
                jo.getAsJsonObject("data");

        // Only each choice's content is kept and its role is ignored; an empty choices array
        // yields an empty list.
        JsonArray choices = data.get("choices").getAsJsonArray();
        choices.forEach((v) -> {
            texts.add(v.getAsJsonObject().get("content").getAsString());
        });

        return texts;
    }


    @Override
    protected void initializeHeaderMap() {
        // The token is signed anew on each call, so its expiry is measured from header
        // initialization.
        headerMap.put("Authorization", String.format("Bearer %s", buildJWTToken()));
        headerMap.put("Content-Type", "application/json;charset=utf-8");
        headerMap.put("Connection", "keep-alive");

        HttpRequestHeaderHelper.prepareRequestHeaders(headerMap);
    }

    protected String buildJWTToken() {
        String accessToken = authSettings.getAccessToken();
        // The access token must have the form "id.secret": the id becomes api_key and the secret
        // the HMAC key, and a token without a dot makes tokens[1] throw
        // ArrayIndexOutOfBoundsException.
        String[] tokens = accessToken.split("\\.");

        Map<String, Object> header = new HashMap<>();
        header.put("alg", "HS256");
        header.put("sign_type", "SIGN");

        Map<String, Object> payload = new HashMap<>();
        payload.put("api_key", tokens[0]);
        // Both values are epoch milliseconds, so the default 100000 gives a token lifetime of
        // about 100 seconds.
        payload.put("exp",
                System.currentTimeMillis() + parameters.getParameterValueAsLong("expireTime", 100000));
        payload.put("timestamp", System.currentTimeMillis());

        // Signed with HMAC-SHA256 using the secret part, with the sign_type claim placed in the
        // header.
        return JWT.create().withPayload(payload).withHeader(header).sign(Algorithm.HMAC256(tokens[1]));
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        GroupParameter httpProxyParameter =
                (GroupParameter) parameters.getParameter(SengeeOperatorConstants.PARAM_SETTING_SERVICE);
        // The setting-service group is optional; without it, settingServiceParameter is left
        // unchanged.
        if (httpProxyParameter != null) {
            settingServiceParameter = new SettingServiceParameter(httpProxyParameter);
        }
        authSettingsServiceParameter = AuthSettingsServiceUtils.readAuthServiceParameter(groupParameter);

        temperature = groupParameter.getParameterValueAsFloat("temperature", 0.95F);
        top_p = groupParameter.getParameterValueAsFloat("top_p", 0.7F);

        // The same values go into modelParamMap under their plain names, autoboxed to Float.
        modelParamMap.put("temperature", temperature);
        modelParamMap.put("top_p", top_p);
    }
}

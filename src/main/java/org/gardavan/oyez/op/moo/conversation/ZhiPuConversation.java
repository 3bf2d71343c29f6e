/*
 * Sends prompts as a multi-turn chat to a hosted chat model over HTTP POST and turns its JSON
 * reply back into chat messages, by overriding the hooks of WebConversation. presetAttributes
 * reads the proxy and auth settings and the four bot and user persona fields into meta.
 * initializeHeaderMap signs a short-lived JWT from the stored access token for the Authorization
 * header. preDealRequestParams builds each request body from the whole converted history plus
 * meta. The reply is checked by isValidate, billed by reportBankSlip and turned back into messages
 * by extractMessages, while countTokens and getMaxContextLength give a rough size budget.
 */
package org.gardavan.oyez.op.moo.conversation;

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
import org.gardavan.moo.opa.LLMMessage;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.gardavan.sengee.opa.SettingServiceParameter;
import org.gardavan.util.http.HttpRequestHeaderHelper;

@OpDefiner(name = "ZhiPuConversation", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", //
        tags = {}, //
        inputPorts = {@Port(name = "promptIn", option = true, flowDataType = "/prompt")}, //
        outputPorts = {@Port(name = "dataOut", option = true, flowDataType = "/textGen")}, //
        parameters = "<parameters></parameters>", //
        compoxes = {})
public class ZhiPuConversation extends WebConversation {

    // Endpoint that the constructor copies into requestUrl.
    public static final String REQUEST_URL = "https://open.bigmodel.cn/api/paas/v3/model-api/characterglm/invoke";

    // Persona fields sent unchanged as the "meta" object of every request body; filled once in
    // presetAttributes.
    protected Map<String, String> meta = new HashMap<>();

    public ZhiPuConversation(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);

        requestUrl = REQUEST_URL;
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        GroupParameter httpProxyParameter =
                (GroupParameter) parameters.getParameter(SengeeOperatorConstants.PARAM_SETTING_SERVICE);
        // The setting-service group is optional: when it is absent, settingServiceParameter keeps
        // whatever value it already had.
        if (httpProxyParameter != null) {
            settingServiceParameter = new SettingServiceParameter(httpProxyParameter);
        }
        authSettingsServiceParameter = AuthSettingsServiceUtils.readAuthServiceParameter(groupParameter);

        // Each persona value is stored under the same key that the request body's meta object
        // uses.
        meta.put("bot_name", groupParameter.getParameterValue("bot_name"));
        meta.put("bot_info", groupParameter.getParameterValue("bot_info"));
        meta.put("user_info", groupParameter.getParameterValue("user_info"));
        meta.put("user_name", groupParameter.getParameterValue("user_name"));
    }

    @Override
    protected Map<String, String> buildRequestParams(Map<String, Object> requestParams) {
        return null;
    }

    @Override
    protected void initializeHeaderMap() {
        // A new token is signed each time the header map is initialized, so its expiry counts from
        // that moment.
        headerMap.put("Authorization", String.format("Bearer %s", buildJWTToken()));
        headerMap.put("Content-Type", "application/json;charset=utf-8");
        headerMap.put("Connection", "keep-alive");

        HttpRequestHeaderHelper.prepareRequestHeaders(headerMap);
    }

    protected String buildJWTToken() {
        String accessToken = authSettings.getAccessToken();
        // The access token is expected as "id.secret": tokens[0] becomes the api_key claim and
        // tokens[1] the HMAC key, and any further segments are ignored. Without a dot, tokens[1]
        // does not exist and an ArrayIndexOutOfBoundsException is thrown.
        String[] tokens = accessToken.split("\\.");

        Map<String, Object> header = new HashMap<>();
        header.put("alg", "HS256");
        header.put("sign_type", "SIGN");

        Map<String, Object> payload = new HashMap<>();
        payload.put("api_key", tokens[0]);
        // Both exp and timestamp are epoch milliseconds, so with the default expireTime of 100000
        // the token expires about 100 seconds after it is signed.
        payload.put("exp",
                System.currentTimeMillis() + parameters.getParameterValueAsLong("expireTime", 100000));
        payload.put("timestamp", System.currentTimeMillis());

        // The signature is HMAC-SHA256 keyed with the secret part, and the extra sign_type claim
        // is carried in the header next to alg.
        return JWT.create().withPayload(payload).withHeader(header).sign(Algorithm.HMAC256(tokens[1]));
    }

    @Override
    protected Map<String, Object> preDealRequestParams(Object[] row, Map<String, Object> llmParams) {
        // Only the first column of the row is read, and it must be a String or the cast throws.
        String prompt = (String) row[0];

        // The history has to be updated before toMessages reads it, because the prompt sent is the
        // whole converted history, not just this row's text.
        buildInputMessages(prompt);

        Map<String, Object> preDealRequestParams = new HashMap<>();
        preDealRequestParams.put("prompt", toMessages());
        preDealRequestParams.put("meta", meta);
        return preDealRequestParams;
    }

    // Converts each history message into a role/content map in the same order, giving the list
    // placed under "prompt".
    protected List<Map<String, String>> toMessages() {
        List<Map<String, String>> messages = new LinkedList<>();
        for (LLMMessage llmMessage : historyMessages) {
            Map<String, String> msg = new HashMap<>();
            msg.put("role", llmMessage.getRole());
            msg.put("content", llmMessage.getMessage());
            messages.add(msg);
        }
        return messages;
    }

    @Override
    protected void isValidate(String s, Object o) {
        // Success needs a "code" field equal to 200. A missing code or any other value falls
        // through and throws InvokeMooException carrying the response's "msg" text.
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

        // Usage is billed as two separate entries against the auth service id: prompt tokens as
        // input and completion tokens as output.
        JsonObject usage = data.get("usage").getAsJsonObject();

        BigDecimal input = usage.get("prompt_tokens").getAsBigDecimal();

        getEngineContext().reportBankSlip(id, authSettingsServiceParameter.getServiceId(), "textGenerator.input", input,
                null);

        BigDecimal output = usage.get("completion_tokens").getAsBigDecimal();

        getEngineContext().reportBankSlip(id, authSettingsServiceParameter.getServiceId(), "textGenerator.output",
                output, null);
    }

    @Override
    protected List<LLMMessage> extractMessages(Object o) {
        List<LLMMessage> messages = new LinkedList<>();

        JsonObject jo = (JsonObject) o;
        JsonObject output = jo.getAsJsonObject("data");
        // Each choice becomes one LLMMessage with its role and content, in the order returned.
        JsonArray choices = (JsonArray) output.get("choices");
        for (int i = 0; i < choices.size(); i++) {
            JsonObject choice = (JsonObject) choices.get(i);
            LLMMessage llmMessage = new LLMMessage();
            llmMessage.setRole(choice.get("role").getAsString());
            llmMessage.setMessage(choice.get("content").getAsString());
            messages.add(llmMessage);
        }

        return messages;
    }

    // Integer division rounds down, so a 10-character prompt counts as 3 tokens and anything under
    // 3 characters counts as 0.
    @Override
    protected int countTokens(String prompt) {
        // 粗略估算：约每三个字符一个 token
        return prompt.length() / 3;
    }

    // With the three-characters-per-token estimate, this limit corresponds to about 12288
    // characters of prompt text.
    @Override
    protected int getMaxContextLength() {
        return 4096;
    }

    @Override
    protected RequestBuilder getRequestBuilder() {
        return RequestBuilder.post();
    }
}

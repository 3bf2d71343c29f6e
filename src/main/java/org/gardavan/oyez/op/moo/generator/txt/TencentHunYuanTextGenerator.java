/*
 * Sends one prompt to a remote chat completion HTTP service and returns the generated text.
 * operatorInitialize puts the app id and secret id into the model parameters and builds an
 * HMAC-SHA1 key once. For every prompt, preDealRequestParams adds a timestamp, expiry, query id
 * and a single user message to a sorted copy of those parameters. fillSignature then renders them
 * as a host/path query string through toUrl and toMessages, signs it, and stores the Base64 result
 * as the Authorization header in the shared headerMap. Replies are parsed, checked for an error
 * object, and mined for the first choice's text and token usage.
 */
package org.gardavan.oyez.op.moo.generator.txt;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.log4j.Level;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.moo.exception.InvokeMooException;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.util.bizo.UUIDUtils;
import org.gardavan.util.http.HttpRequestHeaderHelper;

@OpDefiner(name = "TencentHunYuanTextGenerator", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", tags = {}, 
inputPorts = {@Port(name = "promptIn", flowDataType = "/prompt", option = true)}, 
    outputPorts = {@Port(name = "dataOut", flowDataType = "/textGen", option = true)}, 
parameters = "<parameters></parameters>", 
compoxes = {})
public class TencentHunYuanTextGenerator extends WebTextGenerator {
    public static final String REQUEST_URL = "https://hunyuan.cloud.tencent.com/hyllm/v1/chat/completions";

    public static final String PARAM_APP_ID = "app_id";

    public static final String PARAM_SECRET_ID = "secret_id";

    public static final String PARAM_TIMESTAMP = "timestamp";

    public static final String PARAM_STREAM = "stream";

    public static final String PARAM_EXPIRED = "expired";

    public static final String PARAM_QUERY_ID = "query_id";

    public static final String PARAM_MESSAGES = "messages";

    public static final String PARAM_ROLE = "role";

    public static final String PARAM_CONTENT = "content";

    protected Mac hmac;

    public TencentHunYuanTextGenerator(FlowNodeMetadata operatorMetadata,
            FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        this.requestUrl = REQUEST_URL;
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        super.presetAttributes(groupParameter);
        // The service takes no model name, so the inherited entry is dropped; top_p defaults to
        // 1.0 when not configured.
        modelParamMap.remove("modelName");
        modelParamMap.put("top_p",
                groupParameter.getParameterValueAsDouble("top_p", 1.0D));
    }

    @Override
    protected void operatorInitialize() {
        super.operatorInitialize();
        String appId = (String) authSettings.getAuthProps().get(PARAM_APP_ID);
        if (appId == null) {
            // A missing app id stops initialization; a value that is not an integer fails in
            // Integer.valueOf below.
            throw new IllegalArgumentException(String.format("appId of HunYuan account is empty!"));
        }
        modelParamMap.put(PARAM_APP_ID, Integer.valueOf(appId));
        modelParamMap.put(PARAM_SECRET_ID, authSettings.getAccountName());
        try {
            // The Mac is keyed once with the access token and reused for every request; doFinal
            // resets it after each signature.
            this.hmac = Mac.getInstance("HmacSHA1");
            this.hmac.init(new SecretKeySpec(
                    authSettings.getAccessToken().getBytes("utf-8"),
                    "HmacSHA1"));
        } catch (Exception e) {
            throw new OperationRuntimeException(e);
        }
    }

    @Override
    protected Map<String, String> buildRequestParams(
            Map<String, Object> requestParams) {
        return null;
    }

    @Override
    protected Map<String, String> buildHeaderMap(
            Map<String, Object> requestParams) {
        // Only fillSignature has written to headerMap before the first call, adding one entry, so
        // a size below two means the fixed headers are still missing.
        if (headerMap.size() < 2) {
            headerMap.put("Content-Type", "application/json;charset=utf-8");
            headerMap.put("Connection", "keep-alive");
            HttpRequestHeaderHelper.prepareRequestHeaders(headerMap);
        }
        return headerMap;
    }

    @Override
    protected Map<String, Object> preDealRequestParams(String prompt,
            int tokens, Map<String, Object> llmParams) {
        // A TreeMap keeps keys in alphabetical order, so toUrl walks them in sorted order when it
        // builds the string to sign.
        Map<String, Object> requestParams = new TreeMap<>(llmParams);
        requestParams.put(PARAM_TIMESTAMP, System.currentTimeMillis() / 1000L);
        // The request expires 36000 seconds (ten hours) after the timestamp.
        requestParams.put(PARAM_EXPIRED, System.currentTimeMillis() / 1000L + 36000L);
        requestParams.put(PARAM_QUERY_ID, UUIDUtils.compressedUUID());
        // Zero asks for a single complete reply, not a stream.
        requestParams.put(PARAM_STREAM, 0);
        Map<String, String>[] messages = new HashMap[1];
        HashMap<String, String> message = new HashMap<>();
        message.put(PARAM_ROLE, "user");
        message.put(PARAM_CONTENT, prompt);
        messages[0] = message;
        requestParams.put(PARAM_MESSAGES, messages);
        fillSignature(requestParams);
        return requestParams;
    }

    // The Authorization header is overwritten on each call, so it always belongs to the most
    // recently built parameters.
    protected void fillSignature(Map<String, Object> requestParams) {
        String url = toUrl(requestParams);
        try {
            byte[] hash = hmac.doFinal(url.getBytes("utf-8"));
            String sig = Base64.encodeBase64String(hash);
            headerMap.put("Authorization", sig);
        } catch (Exception e) {
        }
    }

    protected String toUrl(Map<String, Object> requestParams) {
        StringBuilder sbud = new StringBuilder();
        // request url without the "https://" prefix
        sbud.append(requestUrl.substring(8));
        sbud.append("?");
        for (Map.Entry<String, Object> entry : requestParams.entrySet()) {
            sbud.append(entry.getKey());
            sbud.append("=");
            if (entry.getKey().equals(PARAM_MESSAGES)) {
                Map<String, Object>[] msgs = (Map<String, Object>[]) entry.getValue();
                // Only the first message is rendered, matching the single message
                // preDealRequestParams creates.
                sbud.append(toMessages(msgs[0]));
            }
            else if (entry.getKey().equals("temperature") || entry
                    .getKey().equals("top_p")) {
                String v = entry.getValue().toString();
                // Doubles print with a trailing ".0" for whole numbers, so 1.0 becomes "1" by
                // cutting the last two characters, while 0.5 stays "0.5".
                if (v.charAt(v.length() - 1) == '0') {
                    v = v.substring(0, v.length() - 2);
                }
                sbud.append(v);
            } else {
                sbud.append(entry.getValue());
            }
            sbud.append("&");
        }
        // Removes the '&' left after the last pair; the map always holds at least the added
        // timestamp, expiry, query id, stream and messages, so the loop always appends one.
        sbud.deleteCharAt(sbud.length() - 1);
        return sbud.toString();
    }

    protected String toMessages(Map<String, Object> messages) {
        // The message is written as a one-element JSON array text, e.g. role user and content hi
        // gives [{"role":"user","content":"hi"}], which is the form that goes into the signed
        // string.
        return String.format("[{\"role\":\"%s\",\"content\":\"%s\"}]", messages
                .get(PARAM_ROLE), messages.get(PARAM_CONTENT));
    }

    @Override
    protected Object toResponseObject(HttpResponse httpResponse)
            throws IOException {
        String result = (String) super.toResponseObject(httpResponse);
        // Any text before the first '{' is cut off; when '{' is at position zero or is absent, the
        // whole string is parsed as is.
        int index = result.indexOf("{");
        if (index > 0) {
            result = result.substring(index);
        }
        try {
            JsonParser jsonParser = new JsonParser();
            return jsonParser.parse(result);
        } catch (Throwable t) {
            this.getEngineContext().log(alias, Level.INFO, result, null);
            throw t;
        }
    }

    @Override
    protected void isValidate(String name, Object response) {
        JsonObject jo = (JsonObject) response;
        // Errors arrive as a top-level "error" object whose "message" becomes the exception text.
        JsonObject je = (JsonObject) jo.get("error");
        if (je == null) {
            return;
        }
        String msg = je.get("message").getAsString();
        throw new InvokeMooException(msg);
    }

    @Override
    protected List<String> extractTexts(Object result) {
        List<String> texts = new LinkedList<>();
        JsonObject jo = (JsonObject) result;
        JsonArray choices = jo.getAsJsonArray("choices");
        // Only the first choice is read, under its "messages" object rather than a message array.
        JsonObject choice = (JsonObject) choices.get(0);
        JsonObject messages = (JsonObject) choice.get("messages");
        texts.add(messages.get("content").getAsString());
        return texts;
    }

    @Override
    protected void reportBankSlip(Object result) {
        JsonObject jo = (JsonObject) result;
        JsonObject usage = jo.getAsJsonObject("usage");
        BigDecimal input = usage.get("prompt_tokens").getAsBigDecimal();
        this.getEngineContext().reportBankSlip(id, authSettingsServiceParameter.getServiceId(), "textGenerator.input", input, null);
        BigDecimal output = usage.get("completion_tokens").getAsBigDecimal();
        this.getEngineContext().reportBankSlip(id, authSettingsServiceParameter.getServiceId(), "textGenerator.output", output, null);
        BigDecimal total = usage.get("total_tokens").getAsBigDecimal();
        this.getEngineContext().reportBankSlip(id, authSettingsServiceParameter.getServiceId(), "textGenerator.total", total, null);
    }

    @Override
    protected int countTokens(String prompt) {
        // Token count is estimated from characters, truncated: a 90 character prompt counts as 50
        // tokens.
        return (int) (prompt.length() / 1.8D);
    }

    @Override
    protected int getMaxContextLength() {
        return 16000;
    }

    @Override
    protected RequestBuilder getRequestBuilder() {
        return RequestBuilder.post();
    }

}

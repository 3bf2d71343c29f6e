/*
 * Sends a prompt to a remote text-completion service and turns its JSON reply into generated text
 * and token-usage reports. presetAttributes moves the model name out of modelParamMap and fills
 * the sampling options sent with each call. operatorInitialize looks up the proxy and auth
 * settings services, and the auth lookup provides the credentials that logIn later reads. Before
 * each request, preDealRequestParams fetches an access token through logIn when none is held or
 * the stored expiry has passed, then rebuilds requestUrl from the model and token. A reply is
 * checked by isValidate, after which extractTexts reads the text and reportBankSlip reads the
 * usage counts.
 */
package org.gardavan.oyez.op.moo.generator.txt;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.footstone.auth.common.CommonAuthSettings;
import org.gardavan.moo.exception.InvokeMooException;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.service.SettingsService;
import org.gardavan.sengee.util.OpParameterHelper;
import org.gardavan.util.http.HttpRequestHeaderHelper;

/**
 * 通用文心一言智能体调用器
 */
@OpDefiner(name = "BaiduTextGenerator", type = "Processing", version = "1.0", portrait = "",
        computionFramework = "oyez", tags = {},
        inputPorts = { @Port(name = "promptIn", flowDataType = "/prompt", option = true) },
        outputPorts = { @Port(name = "dataOut", flowDataType = "/textGen", option = true) },
        parameters = "<parameters></parameters>", compoxes = {})
public class BaiduTextGenerator extends WebTextGenerator {

    public static final String REQUEST_URL = "https://aip.baidubce.com/rpc/2.0/ai_custom/v1/wenxinworkshop/completions/%s?access_token=%s";

    // Format for the token request; logIn fills it with the account name and password but uses it
    // only to build the error message.
    public static String LOGIN_URL = "https://aip.baidubce.com/oauth/2.0/token?grant_type=client_credentials&client_id=%S&client_secret=%S";

    public static final String PARAM_MODEL = "model";

    public static final String PARAM_STOP = "stop";

    public static final String PARAM_PARAMS = "parameters";

    // Set only after logIn has stored a token, so the first request always logs in.
    protected boolean logIn = false;

    // Access token returned by the last successful logIn, placed into requestUrl by
    // preDealRequestParams.
    protected String token;

    // Model name taken from the "modelName" entry; it is the path segment of requestUrl, the
    // "model" body field and the key for getMaxContextLength.
    protected String model;

    protected CommonAuthSettings commonAuthSettings;

    // Epoch-millisecond moment the current token expires, not a count of calls.
    protected long currentTimes;

    public BaiduTextGenerator(FlowNodeMetadata operatorMetadata,
            FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        super.presetAttributes(groupParameter);
        // Removing the entry keeps the model name out of the parameters merged into each request
        // body.
        model = (String) modelParamMap.remove("modelName");
        modelParamMap.put("top_p", groupParameter.getParameterValueAsDouble("top_p", 0.5D));
        modelParamMap.put("top_k", parameters.getParameterValueAsInt("top_k", 50));
        modelParamMap.put("penalty_score", parameters.getParameterValueAsDouble("penalty_score", 1.0D));
        String stopWords = parameters.getParameterValue("stopWords", "");
        // stop字段空不可传
        if(!stopWords.isEmpty()) {
            modelParamMap.put(PARAM_STOP, stopWords);
        }
        // Replies are read as a single JSON object, so streaming is switched off.
        modelParamMap.put("stream", false);
    }

    @Override
    protected Map<String, String> buildRequestParams(
            Map<String, Object> requestParams) {
        return null;
    }

    @Override
    protected void operatorInitialize() {
        // Once authSettingsService has been found, the whole lookup is skipped on later calls.
        if (authSettingsService == null) {
            EngineContext engineContext = (EngineContext) flowContext;
            if (settingServiceParameter != null) {
                settingsService = (SettingsService) engineContext
                        .lookupService(SettingsService.class);
                if (settingServiceParameter.getServiceId() != null) {
                    GroupParameter proxyParameter = settingsService
                            .getSettings(settingServiceParameter.getServiceId());
                    // Tab-level wrapping is stripped from the proxy settings before they configure
                    // the HTTP proxy.
                    OpParameterHelper.stripOffTabParameter(proxyParameter);
                    initHttpProxyService(proxyParameter);
                }
            }
            if (authSettingsServiceParameter != null) {
                authSettingsService = (AuthSettingsService) engineContext
                        .lookupService(AuthSettingsService.class);
                if (authSettingsServiceParameter.getServiceId() != null) {
                    // commonAuthSettings supplies the account name and password that logIn sends,
                    // so it must be set before the first request.
                    commonAuthSettings = (CommonAuthSettings) authSettingsService.getSettings(authSettingsServiceParameter.getServiceId());
                }
            }
        }
    }

    @Override
    protected void initializeHeaderMap() {
        headerMap.put("Content-Type", "application/json;charset=utf-8");
        headerMap.put("Accept", "application/json");
        headerMap.put("Connection", "keep-alive");
        HttpRequestHeaderHelper.prepareRequestHeaders(headerMap);
    }

    @Override
    protected Map<String, Object> preDealRequestParams(String prompt, int tokens, Map<String, Object> llmParams) {
        // Example: with expires_in 3600, currentTimes is the login time plus 3,600,000 ms, and the
        // first request at or after that moment logs in again.
        if(!logIn || System.currentTimeMillis() >= currentTimes){
            logIn(commonAuthSettings);
            // requestUrl is rebuilt only when a new token arrives, and stays valid as long as the
            // token does.
            requestUrl = String.format(REQUEST_URL, model, token);
        }
        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put(PARAM_MODEL, model);
        requestParams.put("prompt", prompt);
        // llmParams is added last, so any "model" or "prompt" key in it replaces the values set
        // above.
        requestParams.putAll(llmParams);
        return requestParams;
    }

    @Override
    protected void isValidate(String requestUri, Object result) {
        JsonObject jo = (JsonObject)result;
        JsonElement je = jo.get("error_code");
        // A reply without "error_code" counts as success, whatever else it holds.
        if(je == null){
            return;
            // 正确的返回码
        }
        je = jo.get("error_msg");
        // The service's own message becomes the text of the thrown exception.
        String msg = je.getAsString();
        throw new InvokeMooException(msg);
    }

    @Override
    protected List<String> extractTexts(Object result) {
        List<String> texts = new LinkedList<>();
        JsonObject jo = (JsonObject)result;
        JsonElement je = jo.get("result");
        // Only the "result" string is read, so the list always holds exactly one text.
        texts.add(je.getAsString());
        return texts;
    }

    @Override
    protected void reportBankSlip(Object result) {
        JsonObject jo = (JsonObject)result;
        JsonObject usage = jo.getAsJsonObject("usage");
        // Prompt tokens are reported as input usage and completion tokens as output usage, both
        // charged to the auth settings service id.
        BigDecimal input = usage.get("prompt_tokens").getAsBigDecimal();
        getEngineContext()
                .reportBankSlip(id, authSettingsServiceParameter.getServiceId(),
                        "textGenerator.input", input, null);
        BigDecimal output = usage.get("completion_tokens").getAsBigDecimal();
        getEngineContext()
                .reportBankSlip(id, authSettingsServiceParameter.getServiceId(),
                        "textGenerator.output", output, null);
    }

    @Override
    protected int countTokens(String prompt) {
        // 粗略估算：每3个字符计1个token
        return prompt.length() / 3;
    }

    @Override
    protected int getMaxContextLength() {
        // Example: "qwen-plus" yields 30000, the three names here yield 6000, and every other name
        // yields 28000.
        if(model.equals("qwen-turbo") ||model.equals("qwen-max") ||model.equals("qwen-max-1201") ){
            return 6000;
        }
        if(model.equals("qwen-plus")){
            return 30000;
        }
        return 28000;
    }

    @Override
    protected RequestBuilder getRequestBuilder() {
        return RequestBuilder.post();
    }

    protected void logIn(CommonAuthSettings authSettings){
        String appAPIKey = authSettings.getAccountName();
        String appSecretKey = authSettings.getPassword();
        String url = String.format(LOGIN_URL, appAPIKey, appSecretKey);
        // Each call builds a new client and sends a GET request with an empty body, putting the
        // credentials in the query string.
        HttpUriRequest httpUriRequest = null;
        try {
            //构建请求
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .build();
            MediaType mediaType = MediaType.parse("text/plain");
            Request request = new Request.Builder()
                    .url("https://aip.baidubce.com/oauth/2.0/token?grant_type=client_credentials&client_id="+appAPIKey+"&client_secret="+appSecretKey)
                    .method("GET", null)
                    .build();
            //请求
            Response response = client.newCall(request).execute();;
            JsonObject jo = toJson(response);
            // An "error" key marks a rejected login; the message shows only the part of the URL
            // before '?', together with the service's "error_description".
            if (jo.has("error")){
                throw new OperationRuntimeException(String.format("Request uri(%s) failed!  Reason : %s", url.substring(0, url.indexOf('?')), jo
                        .get("error_description").getAsString()));
            }
            token = jo.get("access_token").getAsString();
            // expires_in is in seconds, so it is multiplied by 1000 to match
            // System.currentTimeMillis.
            currentTimes = System.currentTimeMillis()+jo.get("expires_in").getAsLong() * 1000L;
            // token, currentTimes and logIn change only after a successful reply, so a failed
            // login leaves them as they were.
            logIn = true;

        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        } catch (Exception e) {
            // This catch also receives the OperationRuntimeException thrown above, so every login
            // failure reaches the caller wrapped in a RuntimeException.
            throw new RuntimeException(e);
        }
    }
    protected JsonObject toJson(Response httpResponse)
            throws Exception {
        // The body is decoded as UTF-8, and the cast assumes the reply is a JSON object.
        String data = new String(httpResponse.body().bytes(), "utf-8");
        JsonParser jsonParser = new JsonParser();
        return (JsonObject) jsonParser.parse(data);
    }
}

/*
 * Runs a flow operator that sends each prompt row to a remote chat-completion endpoint and returns
 * the reply as an assistant message. presetAttributes reads the model name and sampling options
 * into modelParamMap, and operatorInitialize looks up the proxy settings and the credentials
 * (commonAuthSettings) from engine services. Before each request, preDealRequestParams gets a
 * token through logIn when none is held or it has expired. It then rebuilds requestUrl with the
 * model and token and assembles the body from the history messages and model parameters.
 * isValidate checks each reply, reportBankSlip bills it from its usage counts, and extractMessages
 * turns it into messages.
 */
package org.gardavan.oyez.op.moo.cnversation;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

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
import org.gardavan.footstone.auth.utils.AuthSettingsServiceUtils;
import org.gardavan.moo.exception.InvokeMooException;
import org.gardavan.moo.opa.LLMMessage;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.moo.conversation.WebConversation;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.gardavan.sengee.opa.SettingServiceParameter;
import org.gardavan.sengee.service.SettingsService;
import org.gardavan.sengee.util.OpParameterHelper;
import org.gardavan.util.http.HttpRequestHeaderHelper;

@OpDefiner(name = "BaiduConversation", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", tags = {}, inputPorts = {
        @Port(name = "promptIn", flowDataType = "/prompt", option = true)}, outputPorts =
@Port(name = "dataOut", flowDataType = "/textGen", option = true), parameters = "<parameters></parameters>", compoxes =
        {})

public class BaiduConversation extends WebConversation {
    // The first %s is the model name and the second the access token; the constructor stores the
    // raw template, and preDealRequestParams fills it before any request.
    public static final String REQUEST_URL =
            "https://aip.baidubce.com/rpc/2.0/ai_custom/v1/wenxinworkshop/chat/%s?access_token=%s";

    // Filled in logIn with the client id and a masked secret, so the formatted string serves only
    // as error text.
    public static String LOGIN_URL = "https://aip.baidubce.com/oauth/2.0/token?grant_type=client_credentials&client_id=%s&client_secret=%s";

    public static final String PARAM_MODEL = "model";

    public static final String PARAM_RESULT_FORMAT = "result_format";

    public static final String PARAM_MAX_TOKENS = "max_tokens";

    public static final String PARAM_STOP = "stop";

    public static final String PARAM_INPUT = "input";

    public static final String PARAM_PARAMS = "parameters";

    protected String model;

    // Access token from the last successful logIn; null until then.
    protected String token;

    protected CommonAuthSettings commonAuthSettings;

    // Absolute expiry of token in epoch milliseconds, compared against the clock in
    // preDealRequestParams.
    protected long currentTimes;

    protected boolean logIn = false;

    public BaiduConversation(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        requestUrl = REQUEST_URL;
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        GroupParameter httpProxyParameter = (GroupParameter) parameters.getParameter(SengeeOperatorConstants.PARAM_SETTING_SERVICE);
        if (httpProxyParameter != null) {
            settingServiceParameter =
                    new SettingServiceParameter(httpProxyParameter);
        }

        authSettingsServiceParameter =
                AuthSettingsServiceUtils.readAuthServiceParameter(groupParameter);

        modelParamMap.put("temperature",
                parameters.getParameterValueAsDouble("temperature"));

        beforeBuildLLMAppContext();
        readLLMAppContext(groupParameter);

        model = parameters.getParameterValue("modelName");
        // Written after the earlier temperature entry, so the group parameter's value, default
        // 0.95, is the one that stays in the map.
        modelParamMap.put("temperature", groupParameter.getParameterValueAsFloat("temperature", 0.95F));
        modelParamMap.put("stream", false);
        modelParamMap.put("top_p", groupParameter.getParameterValueAsFloat("top_p", 0.7F));
        modelParamMap.put("penalty_score", parameters.getParameterValueAsFloat("penalty_score", 1.0F));
        modelParamMap.put("system", parameters.getParameterValue("system"));
        String stop = parameters.getParameterValue("stop", "");
        // An empty stop setting adds no key, so the request body then carries no stop field.
        if (!stop.isEmpty()) {
            modelParamMap.put("stop", stop);
        }
        modelParamMap.put("min_output_tokens", parameters.getParameterValueAsInt("min_output_tokens", 2));
        modelParamMap.put("max_output_tokens", parameters.getParameterValueAsInt("max_output_tokens", 1024));
        modelParamMap.put("frequency_penalty", parameters.getParameterValueAsFloat("frequency_penalty", 0.1F));
        modelParamMap.put("presence_penalty", parameters.getParameterValueAsFloat("presence_penalty", 0.0F));
    }

    @Override
    protected Map<String, String> buildRequestParams(Map<String, Object> requestParams) {
        return null;
    }

    @Override
    protected void initializeHeaderMap() {
        headerMap.put("Content-Type", "application/json;charset=utf-8");
        headerMap.put("Accept", "application/json");
        headerMap.put("Connection", "keep-alive");
        HttpRequestHeaderHelper.prepareRequestHeaders(headerMap);
    }

    @Override
    protected Map<String, Object> preDealRequestParams(Object[] row, Map<String,Object> llmParams) {
        // A login happens whenever logIn is false or the clock has reached currentTimes; for
        // example expires_in 3600 at time T gives currentTimes T+3,600,000, and a call at that
        // millisecond or later logs in again. This needs commonAuthSettings from
        // operatorInitialize.
        if (!logIn || System.currentTimeMillis() >= currentTimes) {
            logIn(commonAuthSettings);
            requestUrl = String.format(REQUEST_URL, model, token);
        }
        // The first column of the row must hold the prompt as a String; any other type fails the
        // cast.
        String prompt = (String)row[0];
        buildInputMessages(prompt);

        Map<String,Object> preDealRequestParams = new HashMap<>();
        preDealRequestParams.put("model", model);
        preDealRequestParams.put("messages", toMessages());
        // Model parameters are added last, so a key such as model in llmParams overrides the value
        // set above.
        preDealRequestParams.putAll(llmParams);
        return preDealRequestParams;
    }

    /**
     * 组装消息集（根据大语言模型的接口契约修改）
     */
    protected List<Map<String, String>> toMessages() {
        List<Map<String, String>> messages = new LinkedList<>();
        // Each history entry becomes a role/content map, kept in history order.
        for (LLMMessage llmMessage : historyMessages) {
            Map<String, String> msg = new HashMap<>();
            msg.put("role", llmMessage.getRole());
            msg.put("content", llmMessage.getMessage());
            messages.add(msg);
        }
        return messages;
    }

    @Override
    protected void isValidate(String name, Object result) {
        JsonObject jo = (JsonObject) result;
        // A reply without error_code counts as valid; otherwise error_msg becomes the
        // InvokeMooException message.
        if(jo.get("error_code") == null) {
            return;
        }
        String msg = jo.get("error_msg").getAsString();
        throw new InvokeMooException(msg);
    }

    @Override
    protected void reportBankSlip(Object result) {
        JsonObject jo = (JsonObject) result;
        JsonObject usage = jo.getAsJsonObject("usage");
        // Usage is reported as two entries under the auth service id: prompt_tokens as input and
        // completion_tokens as output.
        BigDecimal input = usage.get("prompt_tokens").getAsBigDecimal();
        getEngineContext().reportBankSlip(id,
            authSettingsServiceParameter.getServiceId(),
            "textGenerator.input", input, null);
        BigDecimal output = usage.get("completion_tokens").getAsBigDecimal();
        getEngineContext().reportBankSlip(id,
            authSettingsServiceParameter.getServiceId(),
            "textGenerator.output", output, null);
    }

    protected List<LLMMessage> extractMessages(Object o) {
        List<LLMMessage> messages = new LinkedList<>();
        JsonObject jo = (JsonObject)o;
        LLMMessage llmMessage = new LLMMessage();
        llmMessage.setRole("assistant");
        // The whole reply text in result becomes a single assistant message.
        llmMessage.setMessage(jo.get("result").getAsString());
        messages.add(llmMessage);
        return messages;
    }

    @Override
    protected int countTokens(String prompt) {
        // Rough estimate of one token per three characters with integer division: a 30-character
        // prompt counts 10, a 2-character one counts 0.
        return prompt.length() / 3;
    }

    @Override
    protected int getMaxContextLength() {
        return parameters.getParameterValueAsInt("max_output_tokens");
    }

    @Override
    protected void operatorInitialize() {
        // The lookups run only while authSettingsService is unset; once it is set, later calls
        // keep the services and settings found the first time.
        if (authSettingsService == null) {
            EngineContext engineContext = (EngineContext) flowContext;
            if (settingServiceParameter != null) {
                settingsService = (SettingsService) engineContext.lookupService(SettingsService.class);
                // Without a service id the proxy settings are not fetched, although the settings
                // service is still looked up.
                if (settingServiceParameter.getServiceId() != null) {
                    GroupParameter proxyParameter =
                            settingsService.getSettings(settingServiceParameter.getServiceId());
                    OpParameterHelper.stripOffTabParameter(proxyParameter);
                    initHttpProxyService(proxyParameter);
                }
            }

            if (authSettingsServiceParameter != null) {
                authSettingsService = (AuthSettingsService) engineContext
                        .lookupService(AuthSettingsService.class);
                if (authSettingsServiceParameter.getServiceId() != null) {
                    // Stays null when no auth service id is set, and logIn then fails with
                    // NullPointerException on the first request.
                    commonAuthSettings = (CommonAuthSettings)authSettingsService
                            .getSettings(authSettingsServiceParameter.getServiceId());
                }
            }
        }
    }

    @Override
    protected RequestBuilder getRequestBuilder() {
        return RequestBuilder.post();
    }

    protected void logIn(CommonAuthSettings authSettings) {
        // The account name is used as the client id and the password as the client secret of the
        // client-credentials grant.
        String appAPIKey = authSettings.getAccountName();
        String appSecretKey = authSettings.getPassword();
        // The secret is masked here because this url only ends up in error messages
        String url = String.format(LOGIN_URL, appAPIKey, "******");
        HttpUriRequest httpUriRequest = null;
        try {
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .build();
            // The real secret goes only into this request URL, while url above keeps the masked
            // form.
            Request request = new Request.Builder()
                        .url("https://aip.baidubce.com/oauth/2.0/token?grant_type=client_credentials&client_id="+appAPIKey+"&client_secret="+appSecretKey)
                        .method("GET", null)
                        .build();
            Response response = client.newCall(request)
                    .execute();
            JsonObject jo = toJson(response);
            // An error field in the reply aborts the login with its description, leaving token and
            // currentTimes unchanged.
            if (jo.has("error")) {
                throw new OperationRuntimeException(
                        String.format("Request uri(%s) failed!  Reason : %s", url, jo.get("error_description").getAsString()));
            }
            token = jo.get("access_token").getAsString();
            // expires_in is in seconds; multiplying by 1000L converts it to milliseconds added to
            // the current time.
            currentTimes = System.currentTimeMillis() + jo.get("expires_in").getAsLong() * 1000L;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        } catch (Exception e) {
            // Any failure, including the OperationRuntimeException above, is rethrown wrapped in a
            // RuntimeException.
            throw new RuntimeException(e);
        }

    }

    protected JsonObject toJson(Response httpResponse)
            throws Exception {
        // Reads the whole body as UTF-8; the cast below fails if the top level is not a JSON
        // object.
        String data = new String(httpResponse.body().bytes(), "utf-8");
        JsonParser jsonParser = new JsonParser();
        return (JsonObject)jsonParser.parse(data);
    }
}

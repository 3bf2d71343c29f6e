/*
 * Gets a text embedding for one column of each input row from a remote embeddings endpoint.
 * operatorInitialize looks up the settings and auth services and loads the account credentials
 * into commonAuthSettings. It must run before any request, because login reads those credentials.
 * presetAttributes moves the model name out of modelParamMap. Before each request,
 * preDealRequestParams logs in when there is no token yet or it has expired, rebuilds requestUrl
 * from the model and the new token, and wraps the column value as a one-element "input" list. Each
 * reply is checked by isValidate, its token usage is reported through the engine context, and
 * extractEmbeddings returns the first vector.
 */
package org.gardavan.oyez.op.moo.embedding.txt;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.Arrays;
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
import org.gardavan.moo.exception.InvokeMooException;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.service.SettingsService;
import org.gardavan.sengee.util.OpParameterHelper;
import org.gardavan.util.http.HttpRequestHeaderHelper;

@OpDefiner(name = "BaiduTextEmbedding", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez",
        tags = {}, inputPorts = {
        @Port(name = "dataIn", flowDataType = "/", option = true)}, outputPorts = {
        @Port(name = "embeddingOut", flowDataType = "/embedding/txt", option = true)},
        parameters = "<parameters/>", compoxes = {})
public class BaiduTextEmbedding extends WebTextEmbedding {
    // The two %s slots take the model name and then the access token, so the token travels in the
    // URL rather than as a separate parameter.
    public static final String REQUEST_URL = "https://aip.baidubce.com/rpc/2.0/ai_custom/v1/wenxinworkshop/embeddings" +
            "/%s?access_token=%s";
    // Formatted only with the secret replaced by a mask, to build the error text in logIn.
    public static String LOGIN_URL = "https://aip.baidubce.com/oauth/2.0/token?grant_type=client_credentials&client_id" +
            "=%s&client_secret=%s";

    public static final String PARAM_TEXTS = "texts";

    public static final String PARAM_MODEL = "model";

    public static final String PARAM_INPUT = "input";

    public static final String PARAM_PARAMS = "parameters";

    // Token from the last successful login; it is also embedded in requestUrl.
    protected String token;

    // The account name and password serve as the client id and secret at login; this field stays
    // null until operatorInitialize finds an auth service id.
    protected CommonAuthSettings commonAuthSettings;


    // Holds the token's expiry instant in epoch milliseconds: the login time plus expires_in
    // seconds times 1000. Example: expires_in 3600 gives the login time plus 3,600,000 ms.
    protected long currentTimes;

    // False until the first successful login; together with currentTimes it decides when
    // preDealRequestParams must log in again.
    protected boolean logIn = false;

    protected String model;

    public BaiduTextEmbedding(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        super.presetAttributes(groupParameter);
        // Removing the entry keeps the model name out of the remaining model parameters; it is
        // used in the URL path instead.
        model = (String) modelParamMap.remove("modelName");
    }

    protected Map<String, String> buildRequestParams(Map<String, Object> requestParams) {
        // Returns an empty map because the token is already part of requestUrl.
        return new HashMap<>();
    }

    protected void isValidate(String s, Object o) {
        JsonObject jo = (JsonObject) o;
        // Only the presence of "error_code" signals failure; the "error_msg" text becomes the
        // InvokeMooException message, without the URI.
        if (jo.get("error_code") == null) {
            return;
        }
        String msg = jo.get("error_msg").getAsString();
        throw new InvokeMooException(msg);
    }

    protected Map<String, Object> preDealRequestParams(Object[] objects, Map<String, Object> requestParams) {
        // Example: after a login at time t with expires_in 3600, every request from t + 3,600,000
        // ms on triggers a new login. The URL is rebuilt only here, so requestUrl always carries
        // the latest token.
        if (!logIn || System.currentTimeMillis() >= currentTimes) {     // check token
            logIn(commonAuthSettings);
            this.requestUrl = String.format(REQUEST_URL, model, token);
        }
        Map<String, Object> requestParams1 = new HashMap<>();
        // columnIndex picks the text column, and String.valueOf turns a null cell into the text
        // "null".
        String s = String.valueOf(objects[columnIndex]);
        // One text goes in each request, and extractEmbeddings reads only the first entry of the
        // reply.
        requestParams1.put(PARAM_INPUT, Arrays.asList(new String[]{s}));
        return requestParams1;
    }


    protected void logIn(CommonAuthSettings authSettings) {
        String appAPIKey = authSettings.getAccountName();
        String appSecretKey = authSettings.getPassword();
        // only used in error messages, so the secret is masked
        String url = String.format(LOGIN_URL, appAPIKey, "***");
        HttpUriRequest httpUriRequest = null;
        try {
            // A new OkHttpClient is built for each login, separate from the request path the
            // embedding calls use.
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .build();
            Request request = new Request.Builder()
                    .url("https://aip.baidubce.com/oauth/2.0/token?grant_type=client_credentials&client_id=" + appAPIKey
                            + "&client_secret=" + appSecretKey)
                    .method("GET", null)
                    .build();
            Response response = client.newCall(request).execute();
            // An error reply has "error" and "error_description"; a success gives "access_token"
            // and "expires_in" in seconds. The fields change only on success, so a failed login
            // leaves logIn and the old token as they were.
            JsonObject jo = toJson(response);
            if (jo.has("error")) {
                throw new OperationRuntimeException(String.format("Request uri(%s) failed!  Reason : %s", url,
                        jo.get("error_description").getAsString()));
            } else {
                token = jo.get("access_token").getAsString();
                currentTimes = System.currentTimeMillis() + jo.get("expires_in").getAsLong() * 1000L;
                logIn = true;
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected void initializeHeaderMap() {
        headerMap.put("Content-Type", "application/json;charset=utf-8");
        headerMap.put("Accept", "application/json");
        headerMap.put("Connection", "keep-alive");
        HttpRequestHeaderHelper.prepareRequestHeaders(headerMap);
    }

    protected JsonObject toJson(Response httpResponse) throws Exception {
        // The body is decoded as UTF-8 and cast to JsonObject, so a reply that is not a JSON
        // object throws ClassCastException.
        String data = new String(httpResponse.body().bytes(), "utf-8");
        JsonParser jsonParser = new JsonParser();
        return (JsonObject) jsonParser.parse(data);
    }

    @Override
    protected void reportBankSlip(Object result) {
        JsonObject jo = (JsonObject) result;
        JsonObject usage = jo.getAsJsonObject("usage");
        // "total_tokens" from "usage" is reported as "textEmbedding.total" against the auth
        // service id; a reply without "usage" makes getAsJsonObject return null and this line
        // throws.
        BigDecimal input = usage.get("total_tokens").getAsBigDecimal();
        getEngineContext().reportBankSlip(id, authSettingsServiceParameter.getServiceId(), "textEmbedding.total",
                input, null);
    }

    @Override
    protected List<float[]> extractEmbeddings(Object o) {
        List<float[]> embeddings = new LinkedList<float[]>();
        JsonObject jo = (JsonObject) o;
        JsonArray datArray = jo.getAsJsonArray("data");
        // An empty "data" array gives an empty list; otherwise only its first entry is converted,
        // one float per JSON number.
        if (datArray.isEmpty()) {
            return embeddings;
        }
        JsonObject r = (JsonObject) datArray.get(0);
        JsonArray jsonEmbedding = r.get("embedding").getAsJsonArray();
        float[] embedding = new float[jsonEmbedding.size()];
        for (int i = 0; i < jsonEmbedding.size(); i++) {
            embedding[i] = jsonEmbedding.get(i).getAsFloat();
        }
        embeddings.add(embedding);
        return embeddings;
    }

    @Override
    protected RequestBuilder getRequestBuilder() {
        return RequestBuilder.post();
    }

    @Override
    protected void operatorInitialize() {
        // Setup runs only while authSettingsService is still null. The proxy settings have their
        // tab parameters stripped before the HTTP proxy is configured, and the credentials stay
        // null when no auth service id is set.
        if (authSettingsService == null) {
            EngineContext engineContext = (EngineContext) flowContext;
            if (settingServiceParameter != null) {
                settingsService = (SettingsService) engineContext.lookupService(SettingsService.class);
                if (null != settingServiceParameter.getServiceId()) {
                    GroupParameter proxyParameter =
                            settingsService.getSettings(settingServiceParameter.getServiceId());
                    OpParameterHelper.stripOffTabParameter(proxyParameter);
                    initHttpProxyService(proxyParameter);
                }
            }
            if (authSettingsServiceParameter != null) {
                authSettingsService = (AuthSettingsService) engineContext.lookupService(AuthSettingsService.class);
                if (null != authSettingsServiceParameter.getServiceId()) {
                    commonAuthSettings = (CommonAuthSettings)
                            authSettingsService.getSettings(authSettingsServiceParameter.getServiceId());
                }
            }
        }
    }
}

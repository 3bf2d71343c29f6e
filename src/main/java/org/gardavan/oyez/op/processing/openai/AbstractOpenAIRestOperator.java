/*
 * Gives operators that call a REST API a base for reading service settings and sending JSON
 * requests. presetAttributes reads the proxy settings group and the auth service id.
 * operatorInitialize then looks up the settings and auth services once and builds an HttpProxy
 * only when a settings service id is set. doRequest sends a request through a new client on that
 * proxy and parses the reply body as a JSON object. It turns an "error" member in the reply into
 * an OperationRuntimeException. operatorDestroy clears the service references, so the next
 * initialization repeats the lookups.
 */
package org.gardavan.oyez.op.processing.openai;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.footstone.auth.oauth2.OAuth2AuthSettings;
import org.gardavan.footstone.auth.utils.AuthSettingsServiceParameter;
import org.gardavan.footstone.auth.utils.AuthSettingsServiceUtils;
import org.gardavan.oyez.op.BaseProcessOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.gardavan.sengee.opa.SettingServiceParameter;
import org.gardavan.sengee.service.SettingsService;
import org.gardavan.sengee.util.SettingsServiceHelper;
import org.gardavan.util.http.HttpClientHelper;
import org.gardavan.util.http.HttpProxy;

/**
 * 基于Restful接口的OpenAI算子基类
 *
 */
public abstract class AbstractOpenAIRestOperator extends BaseProcessOperator {
    protected SettingServiceParameter settingServiceParameter;
    protected SettingsService settingsService;
    protected AuthSettingsServiceParameter authSettingsServiceParameter;
    protected AuthSettingsService authSettingsService;
    protected OAuth2AuthSettings authSettings;
    protected HttpProxy httpProxy;
    /**
     * This converter is built for pretty-printed output, and this class itself never calls it.
     */
    protected Gson gson = new GsonBuilder().setPrettyPrinting().create();

    public AbstractOpenAIRestOperator(final FlowNodeMetadata operatorMetadata, final FlowNode parent,
                                      final EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        // The proxy settings group comes from the operator's own parameters, while the auth
        // service id is read from the passed group.
        GroupParameter httpProxyParameter = (GroupParameter) parameters
                .checkAndGetParameter(SengeeOperatorConstants.PARAM_SETTING_SERVICE);
        settingServiceParameter = new SettingServiceParameter(httpProxyParameter);
        authSettingsServiceParameter = AuthSettingsServiceUtils.readAuthServiceParameter(groupParameter);
    }

    protected void initHttpProxyService(GroupParameter settingParameter) {
        Map<String, Object> proxyParams = SettingsServiceHelper.getProxyServiceSettings(settingParameter);
        httpProxy = new HttpProxy((String) proxyParams.get("address"),
                (Integer) proxyParams.get("port"),
                (String) proxyParams.get("protocol"),
                (String) proxyParams.get("user"),
                (String) proxyParams.get("password"));
    }

    @Override
    protected void operatorInitialize() {
        // A non-null authSettingsService marks initialization as done, so repeated calls do
        // nothing until operatorDestroy clears it. httpProxy stays null unless a settings service
        // id is configured.
        if (authSettingsService != null) {
            return;
        }

        EngineContext engineContext = (EngineContext) flowContext;
        settingsService = (SettingsService) engineContext.lookupService(SettingsService.class);
        if (settingServiceParameter.getServiceId() != null) {
            initHttpProxyService(settingsService.getSettings(settingServiceParameter.getServiceId()));
        }

        authSettingsService = (AuthSettingsService) engineContext.lookupService(AuthSettingsService.class);
        authSettings = (OAuth2AuthSettings) authSettingsService.getSettings(authSettingsServiceParameter.getServiceId());
    }

    @Override
    protected void operatorDestroy() {
        // Clearing authSettingsService re-arms the guard in operatorInitialize. authSettings and
        // httpProxy keep their values.
        if (authSettingsService == null) {
            return;
        }
        authSettingsService = null;
        settingsService = null;
    }

    /**
     * Sends the request and returns the parsed JSON body, directly when no proxy was configured.
     */
    protected JsonObject doRequest(String uri, HttpUriRequest httpUriRequest) throws IOException {
        // A new client is built for each request, with the configured proxy or none. It is closed
        // in the finally block, so no connection is shared across calls.
        CloseableHttpClient httpClient = HttpClientHelper.generateClient(null, null,
                new HttpClientHelper.DefaultRedirectStrategy(), httpProxy);
        CloseableHttpResponse httpResponse = null;
        try {
            httpResponse = httpClient.execute(httpUriRequest);
            JsonObject jo = toJson(httpResponse);
            // Failure is detected by a top-level "error" member in the body, not by the HTTP
            // status. Its "message" string goes into the exception, and the uri is used only in
            // that message. An "error" value that is not a JSON object fails the cast.
            JsonElement je = jo.get("error");
            if (je != null) {
                je = ((JsonObject) je).get("message");
                throw new OperationRuntimeException(String.format("Request uri(%s) failed! Reason : %s", uri, je.getAsString()));
            }
            return jo;
        } finally {
            // The entity is drained before the response and the client are closed. This runs
            // whether parsing succeeds or throws.
            if (httpResponse != null) {
                EntityUtils.consumeQuietly(httpResponse.getEntity());
                httpResponse.close();
            }
            httpClient.close();
        }
    }

    protected JsonObject toJson(CloseableHttpResponse httpResponse) throws IOException {
        // The whole body is read into memory and decoded as UTF-8, whatever charset the response
        // declares. A body whose top level is not a JSON object, such as an array, fails the cast.
        byte[] bytes = IOUtils.toByteArray(httpResponse.getEntity().getContent());
        String data = new String(bytes, "utf-8");
        JsonParser jsonParser = new JsonParser();
        return (JsonObject) jsonParser.parse(data);
    }

    @Override
    protected void buildFeatureStates() {

    }
}

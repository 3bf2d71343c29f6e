/*
 * Provides a base for processing operators that call an HTTP endpoint. presetAttributes reads the
 * setting-service and auth parameters, and operatorInitialize turns them into a proxy and OAuth2
 * settings. The map-based doRequest then builds a request from a parameter map, sends it and
 * decodes the reply. The request is made of a string query map, a shared header map filled on
 * first use, a body chosen by requestContentType, and the GET builder that subclasses may
 * override. The reply must have a 2xx status, is turned into a JSON tree, bytes or text, and is
 * then passed to the subclass's isValidate.
 */
package org.gardavan.oyez.op.processing;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.gardavan.base.lang.Pair;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.RowParameter;
import org.gardavan.configx.parameter.TableParameter;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.footstone.auth.oauth2.OAuth2AuthSettings;
import org.gardavan.footstone.auth.utils.AuthSettingsServiceParameter;
import org.gardavan.footstone.auth.utils.AuthSettingsServiceUtils;
import org.gardavan.oyez.op.BaseProcessOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.exception.SengeeRuntimeException;
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.gardavan.sengee.opa.SettingServiceParameter;
import org.gardavan.sengee.service.SettingsService;
import org.gardavan.sengee.util.OpParameterHelper;
import org.gardavan.sengee.util.SettingsServiceHelper;
import org.gardavan.util.http.HttpClientHelper;
import org.gardavan.util.http.HttpProxy;
import org.gardavan.util.http.HttpRequestHeaderHelper;
import org.gardavan.util.http.HttpResponseHelper;
import org.gardavan.util.io.InputStreamUtils;

/**
 * 基于WEB的操作器
 *
 */
public abstract class AbstractWebOperator extends BaseProcessOperator
{
    /**
     * Column names of the rows that readMapTable reads: each row's "name" cell becomes a key and
     * its "value" cell becomes the value.
     */
    public static final String PARAM_NAME = "name";
    public static final String PARAM_VALUE = "value";

    /**
     * Set only when the operator's own parameters contain the setting-service group; its service
     * id selects the proxy settings.
     */
    protected SettingServiceParameter settingServiceParameter;
    protected SettingsService settingsService;
    protected AuthSettingsServiceParameter authSettingsServiceParameter;
    protected AuthSettingsService authSettingsService;
    /**
     * Stays null unless an auth service id is configured, because operatorInitialize fills it only
     * in that case.
     */
    protected OAuth2AuthSettings authSettings;
    /**
     * Stays null unless a setting service id is configured; it is passed to every client that
     * doRequest builds.
     */
    protected HttpProxy httpProxy;
    /**
     * Shared by all requests of this operator and filled only once, on the first buildHeaderMap
     * call.
     */
    protected Map<String, String> headerMap;
    /**
     * Chooses the body encoding in toHttpEntity, and must be one of the three ContentType
     * constants handled there, or building a request throws.
     */
    protected ContentType requestContentType;
    /**
     * Used for building the request URL and for decoding text responses, but not for encoding the
     * request body, which toHttpEntity derives from the content type.
     */
    protected String charset;

    public AbstractWebOperator(FlowNodeMetadata operatorMetadata,
            FlowNode parent, EngineContext engineContext)
    {
        super(operatorMetadata, parent, engineContext);
        headerMap = new HashMap<>();
        requestContentType = ContentType.APPLICATION_JSON;
        charset = "utf-8";
    }

    /**
     * The setting-service group is read from the operator's own parameters, while the auth
     * parameter is read from the given group.
     */
    protected void presetAttributes(GroupParameter groupParameter)
    {
        GroupParameter httpProxyParameter = (GroupParameter) parameters
                .getParameter(SengeeOperatorConstants.PARAM_SETTING_SERVICE);
        if (httpProxyParameter != null) {
            settingServiceParameter = new SettingServiceParameter(
                    httpProxyParameter);
        }
        authSettingsServiceParameter = AuthSettingsServiceUtils
                .readAuthServiceParameter(groupParameter);
    }

    protected void buildFeatureStates()
    {

    }

    /**
     * The port entry is cast to Integer, so the settings map must hold it as an Integer and not as
     * a String.
     */
    protected void initHttpProxyService(GroupParameter settingParameter)
    {
        Map<String, Object> proxyParams = SettingsServiceHelper
                .getProxyServiceSettings(settingParameter);
        httpProxy = new HttpProxy((String) proxyParams.get("address"),
                (Integer) proxyParams.get("port"),
                (String) proxyParams.get("protocol"),
                (String) proxyParams.get("user"),
                (String) proxyParams.get("password"));
    }

    /**
     * Resolves services from the engine context: the proxy is set up only when a setting service
     * id exists, and authSettings only when an auth service id exists.
     */
    protected void operatorInitialize()
    {
        // This returns early only after an auth service has been looked up, so an operator without
        // an auth parameter repeats the lookups on every call.
        if (authSettingsService != null) {
            return;
        }

        EngineContext engineContext = (EngineContext) this.flowContext;
        if (settingServiceParameter != null) {
            settingsService = engineContext
                    .lookupService(SettingsService.class);
            if (settingServiceParameter.getServiceId() != null) {
                GroupParameter proxyParameter = settingsService
                        .getSettings(settingServiceParameter.getServiceId());
                // The tab wrapper is removed before the settings are read, so the proxy entries
                // can be found by SettingsServiceHelper.
                OpParameterHelper.stripOffTabParameter(proxyParameter);
                initHttpProxyService(proxyParameter);
            }
        }
        if (authSettingsServiceParameter != null) {
            authSettingsService = engineContext
                    .lookupService(AuthSettingsService.class);
            if (authSettingsServiceParameter.getServiceId() != null) {
                authSettings = (OAuth2AuthSettings) authSettingsService
                        .getSettings(authSettingsServiceParameter.getServiceId());
            }
        }
    }

    /**
     * The references are cleared only if the auth service was looked up; otherwise settingsService
     * keeps its value.
     */
    protected void operatorDestroy()
    {
        if (authSettingsService == null) {
            return;
        }
        authSettingsService = null;
        settingsService = null;
    }

    /**
     * A new client is built and closed for each call, using httpProxy when it is set; the response
     * is validated, decoded and then checked by the subclass.
     */
    protected Object doRequest(String uri, HttpUriRequest httpUriRequest)
            throws IOException
    {
        CloseableHttpClient httpClient = HttpClientHelper
                .generateClient(null, null,
                        new HttpClientHelper.DefaultRedirectStrategy(),
                        httpProxy);
        CloseableHttpResponse httpResponse = null;
        try {
            httpResponse = httpClient.execute(httpUriRequest);
            // The status is checked before the body is read, so a non-2xx reply throws without
            // decoding the body or calling isValidate.
            isValidResponse(httpResponse);
            Object result = toResponseObject(httpResponse);
            isValidate(uri, result);
            return result;
        }
        finally {
            // The nested finally closes the client even if draining or closing the response
            // throws.
            try {
                if (httpResponse != null) {
                    EntityUtils.consumeQuietly(httpResponse.getEntity());
                    httpResponse.close();
                }
            }
            finally {
                httpClient.close();
            }
        }
    }

    /**
     * Returns the string form of the request parameters together with the decoded result, so
     * callers can see what was sent. The same parameter map feeds the query, the headers and the
     * body.
     */
    protected Pair<Map<String, String>, Object> doRequest(String uri,
            Map<String, Object> requestParams) throws IOException
    {
        Map<String, String> reqParams = buildRequestParams(requestParams);
        HttpUriRequest httpUriRequest = HttpClientHelper.buildHttpUriRequest(
                uri, getRequestBuilder(), reqParams,
                buildHeaderMap(requestParams), buildHttpEntity(requestParams),
                charset);
        Object result = doRequest(uri, httpUriRequest);
        return new Pair<Map<String, String>, Object>(reqParams, result);
    }

    protected abstract void isValidate(String uri, Object result);

    /**
     * Any status from 200 to 299 passes, so 204 is accepted; 404 throws, with a message that holds
     * both the code and the full status line.
     */
    protected void isValidResponse(HttpResponse httpResponse)
    {
        if (httpResponse.getStatusLine().getStatusCode() >= 200
                && httpResponse.getStatusLine().getStatusCode() < 300) {
            return;
        }
        throw new SengeeRuntimeException(
                String.format("Invalid response code is '%d', message is '%s'!",
                        httpResponse.getStatusLine().getStatusCode(),
                        httpResponse.getStatusLine().toString()));
    }

    /**
     * Each value becomes its toString form, so Integer 5 becomes "5", while a null value stays as
     * a key mapped to null.
     */
    protected Map<String, String> buildRequestParams(
            Map<String, Object> requestParams)
    {
        Map<String, String> reqParams = new HashMap<String, String>();
        String v = null;
        for (Map.Entry<String, Object> entry : requestParams.entrySet()) {
            if (entry.getValue() == null) {
                v = null;
            }
            else {
                v = entry.getValue().toString();
            }
            reqParams.put(entry.getKey(), v);
        }
        return reqParams;
    }

    /**
     * When two rows have the same name, the later row wins, because HashMap.put overwrites the
     * earlier value.
     */
    protected Map<String, String> readMapTable(TableParameter tableParameter)
    {
        Map<String, String> mapTable = new HashMap<String, String>();
        for (RowParameter rowParameter : tableParameter.getParameters()) {
            mapTable.put(rowParameter.getParameterValue(PARAM_NAME),
                    rowParameter.getParameterValue(PARAM_VALUE));
        }
        return mapTable;
    }

    protected RequestBuilder getRequestBuilder()
    {
        return RequestBuilder.get();
    }

    /**
     * The request parameters are ignored here, and every request gets the same map once it has
     * been filled.
     */
    protected Map<String, String> buildHeaderMap(
            Map<String, Object> requestParams)
    {
        // An empty map is the sign that the headers have not been filled yet; after the first call
        // they are never rebuilt.
        if (headerMap.size() == 0) {
            initializeHeaderMap();
        }
        return headerMap;
    }

    protected void initializeHeaderMap()
    {
        headerMap.put("Connection", "keep-alive");
        HttpRequestHeaderHelper.prepareRequestHeaders(headerMap);
    }

    protected HttpEntity buildHttpEntity(Map<String, Object> requestParams)
    {
        return toHttpEntity(requestParams, requestContentType);
    }

    /**
     * The main type is the part before "/" and defaults to "application" when there is no slash.
     * For example, "image/png" gives "image", so the body is returned as raw bytes.
     */
    protected Object toResponseObject(HttpResponse httpResponse)
            throws IOException
    {
        Pair<String, String> contentType = HttpResponseHelper
                .getContentType(httpResponse);
        String mainType = "application";
        int index = contentType.getKey().indexOf("/");
        if (index != -1) {
            mainType = contentType.getKey().substring(0, index);
        }
        InputStream contentStream = HttpResponseHelper
                .getResponseStream(httpResponse);
        byte bytes[] = IOUtils.toByteArray(contentStream);
        // JSON is decoded with the charset reported by the response, and the parsed JsonElement
        // tree is returned.
        if (contentType.getKey()
                .equals(ContentType.APPLICATION_JSON.getMimeType())) {
            String data = new String(bytes, contentType.getValue());
            JsonParser jsonParser = new JsonParser();
            return jsonParser.parse(data);
        }
        else if (contentType.getKey().equals(
                ContentType.APPLICATION_OCTET_STREAM.getMimeType())
                || mainType.equals("image") || mainType.equals("audio")
                || mainType.equals("video")) {
            return bytes;
        }
        else {
            // Any other type, such as "text/html", is decoded with the operator's charset field
            // and not with the charset of the response.
            return new String(bytes, charset);
        }
    }

    /**
     * The local charset is the content type's charset, or "utf-8" when it has none.
     */
    protected HttpEntity toHttpEntity(Map<String, Object> params,
            ContentType contentType)
    {
        String charset = "utf-8";
        if (contentType.getCharset() != null) {
            charset = contentType.getCharset().name();
        }
        // Types are compared by identity with the constants, so only those exact instances are
        // accepted; any other instance throws IllegalArgumentException.
        if (contentType == ContentType.APPLICATION_JSON) {
            return toJsonStringEntity(params, charset);
        }
        else if (contentType == ContentType.APPLICATION_FORM_URLENCODED) {
            return toFormEntity(params, charset);
        }
        else if (contentType == ContentType.APPLICATION_OCTET_STREAM) {
            return toOctetEntity(params);
        }
        else {
            throw new IllegalArgumentException(
                    String.format("Unsupported content type '%s'!",
                            contentType));
        }
    }

    protected StringEntity toJsonStringEntity(Map<String, Object> params,
            String charset)
    {
        // The map is serialised into a JsonObject tree; by Gson's defaults, entries with null
        // values are left out of the output.
        Gson gson = new Gson();
        JsonObject jo = (JsonObject) gson.toJsonTree(params);
        try {
            return new StringEntity(jo.toString(),
                    ContentType.APPLICATION_JSON.getMimeType(), charset);
        }
        catch (UnsupportedEncodingException e) {
            throw new OperationRuntimeException(e);
        }
    }

    /**
     * Every entry becomes a pair, and a null value is kept as a pair with a null value instead of
     * being dropped.
     */
    protected UrlEncodedFormEntity toFormEntity(Map<String, Object> params,
            String charset)
    {
        List<NameValuePair> pairs = new LinkedList<NameValuePair>();
        String v = null;
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            v = null;
            if (entry.getValue() != null) {
                v = entry.getValue().toString();
            }
            pairs.add(new BasicNameValuePair(entry.getKey(), v));
        }
        try {
            return new UrlEncodedFormEntity(pairs, charset);
        }
        catch (UnsupportedEncodingException e) {
            throw new OperationRuntimeException(e);
        }
    }

    protected ByteArrayEntity toOctetEntity(Map<String, Object> params)
    {
        try {
            // Only the first value of the map is used, and any others are ignored.
            Object v = params.values().iterator().next();
            byte[] data = null;
            if (v instanceof InputStream) {
                data = InputStreamUtils.readInputStream((InputStream) v, -1);
            }
            else if (v instanceof byte[]) {
                data = (byte[]) v;
            }
            else {
                throw new OperationRuntimeException(
                        "Unsupported data format!");
            }
            return new ByteArrayEntity(data,
                    ContentType.APPLICATION_OCTET_STREAM);
        }
        catch (Exception e) {
            // Every failure here, including an empty map or the unsupported-format exception
            // thrown above, ends up wrapped in an OperationRuntimeException.
            throw new OperationRuntimeException(e);
        }
    }
}

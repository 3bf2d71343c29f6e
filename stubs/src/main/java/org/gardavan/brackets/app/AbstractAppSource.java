// Stand-in for the maker's AbstractAppSource: only the members this project calls.
package org.gardavan.brackets.app;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.util.http.HttpProxyService;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * An app's web API as a data source. The settings hold "baseUrl" (the API's base URL; the app's
 * public one when absent), the key ("apiKey", and "apiId" where the app wants one) and
 * "httpProxy" (a proxy settings id, none when empty). A data object is a path under the base URL:
 * "{name}" in it is filled with the request parameter of that name, the other parameters go in
 * the query. The kinds of app differ in how the key is sent, where a page's records stand and
 * how the next page is asked for.
 */
public abstract class AbstractAppSource implements Closeable {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^}]+)\\}");

    protected final String name;
    protected final GroupParameter settings;
    protected final String baseUrl;
    protected final Proxy proxy;

    protected AbstractAppSource(DataSourceConnectionSettings connectionSettings, DataSourceContext context,
                                String defaultBaseUrl) {
        this.name = connectionSettings.getName();
        this.settings = connectionSettings.getGroupParameter();
        if (settings == null) {
            throw new IllegalArgumentException(String.format("There are no settings for the %s source '%s'!",
                    connectionSettings.getType(), name));
        }
        this.baseUrl = settings.getParameterValue("baseUrl", defaultBaseUrl).replaceAll("/+$", "");
        HttpProxyService proxyService = (HttpProxyService) context.lookupService(HttpProxyService.class);
        this.proxy = proxyService == null ? Proxy.NO_PROXY : proxyService.getProxy(settings.getParameterValue("httpProxy"));
    }

    public Object getDataObject(String objectUrl) throws IOException {
        if (objectUrl == null || objectUrl.trim().isEmpty()) {
            throw new IOException(String.format("The data object of '%s' is empty!", name));
        }
        return new DataServiceObject(this, objectUrl.trim());
    }

    /** One page of the object: the response body. */
    protected JsonElement request(String objectUrl, Map<String, Object> params) throws IOException {
        Map<String, Object> query = new LinkedHashMap<String, Object>(params);
        Matcher matcher = PLACEHOLDER.matcher(objectUrl);
        StringBuilder url = new StringBuilder(baseUrl);
        int last = 0;
        while (matcher.find()) {
            Object value = query.remove(matcher.group(1));
            if (value == null) {
                throw new IOException(String.format("The object '%s' needs the parameter '%s'!", objectUrl,
                        matcher.group(1)));
            }
            url.append(objectUrl, last, matcher.start()).append(encode(value));
            last = matcher.end();
        }
        url.append(objectUrl.substring(last));
        authorize(query);
        char separator = url.indexOf("?") < 0 ? '?' : '&';
        for (Map.Entry<String, Object> entry : query.entrySet()) {
            if (entry.getValue() != null) {
                url.append(separator).append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
                separator = '&';
            }
        }
        HttpURLConnection connection = connect(url.toString());
        authorize(connection);
        return read(connection, objectUrl);
    }

    protected HttpURLConnection connect(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(proxy);
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(60000);
        connection.setRequestProperty("Accept", "application/json");
        return connection;
    }

    protected JsonElement read(HttpURLConnection connection, String objectUrl) throws IOException {
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        if (status >= 400) {
            throw new IOException(String.format("%s answered HTTP %d for the object '%s': %s", name, status,
                    objectUrl, body));
        }
        return JsonParser.parseString(body);
    }

    protected static String encode(Object value) {
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }

    protected String setting(String name) {
        return settings.getParameterValue(name);
    }

    /** Adds the key to the query, for apps that take it there. */
    protected void authorize(Map<String, Object> query) {
    }

    /** Adds the key to the request's headers, for apps that take it there. */
    protected void authorize(HttpURLConnection connection) {
    }

    /**
     * A page's records: the body when it is an array, else its array member "listMember" (such as
     * "results"), else the body itself as the one record of a single object (null then).
     */
    protected List<JsonObject> records(JsonElement body, String listMember) {
        JsonElement list = body;
        if (body.isJsonObject() && listMember != null && body.getAsJsonObject().has(listMember)) {
            list = body.getAsJsonObject().get(listMember);
        }
        List<JsonObject> records = new ArrayList<JsonObject>();
        if (!list.isJsonArray()) {
            records.add(body.getAsJsonObject());
            return records;
        }
        for (Iterator<JsonElement> it = list.getAsJsonArray().iterator(); it.hasNext(); ) {
            records.add(it.next().getAsJsonObject());
        }
        return records;
    }

    protected abstract List<JsonObject> records(JsonElement body);

    /**
     * Sets the parameters for the page after the one whose body is given, with count records;
     * false when there is none (a single object, or the app says so).
     */
    protected abstract boolean nextPage(Map<String, Object> params, JsonElement body, int count);

    /** The next page number, for apps paged by "page" (from 1). */
    protected boolean nextPageNumber(Map<String, Object> params, JsonElement body, String listMember) {
        if (!body.isJsonArray() && !(body.isJsonObject() && body.getAsJsonObject().has(listMember))) {
            return false;
        }
        Object page = params.get("page");
        params.put("page", (page == null ? 1L : Long.parseLong(page.toString())) + 1);
        return true;
    }

    @Override
    public void close() throws IOException {
    }
}

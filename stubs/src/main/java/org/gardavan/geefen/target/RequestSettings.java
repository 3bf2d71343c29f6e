// Stand-in for the maker's RequestSettings: only the members this project calls.
package org.gardavan.geefen.target;

import java.util.Map;

import org.gardavan.geefen.HttpMethod;

/**
 * One request: URL, method, timeouts (ms), charset, headers and cookies.
 */
public class RequestSettings {
    protected String url;
    protected HttpMethod requestMethod = HttpMethod.GET;
    protected int connTimeout;
    protected int socketTimeout;
    protected String charset = "utf-8";
    protected Map<String, String> requestHeaders;
    protected Map<String, String> cookies;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public HttpMethod getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(HttpMethod requestMethod) {
        this.requestMethod = requestMethod;
    }

    public int getConnTimeout() {
        return connTimeout;
    }

    public void setConnTimeout(int connTimeout) {
        this.connTimeout = connTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public void setRequestHeaders(Map<String, String> requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    public Map<String, String> getCookies() {
        return cookies;
    }

    public void setCookies(Map<String, String> cookies) {
        this.cookies = cookies;
    }
}

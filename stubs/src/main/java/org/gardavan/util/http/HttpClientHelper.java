// Stand-in for the maker's HttpClientHelper: only the members this project calls.
package org.gardavan.util.http;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;

/**
 * Builds Apache HttpClient clients and requests.
 */
public abstract class HttpClientHelper {
    /**
     * Follows redirects of GET and HEAD requests (HttpClient's default rule).
     */
    public static class DefaultRedirectStrategy extends org.apache.http.impl.client.DefaultRedirectStrategy {
    }

    public static CloseableHttpClient generateClient() {
        return generateClient(null, null, null, null);
    }

    /**
     * A client with the given SSL context and host name check (null: the JVM's defaults, which
     * honour javax.net.ssl.trustStore), redirect strategy (null: the default) and proxy (null, or
     * one without an address: none; its user and password answer the proxy's authentication).
     */
    public static CloseableHttpClient generateClient(SSLContext sslContext, HostnameVerifier hostnameVerifier,
                                                     RedirectStrategy redirectStrategy, HttpProxy httpProxy) {
        HttpClientBuilder builder = HttpClients.custom();
        if (sslContext != null) {
            builder.setSSLSocketFactory(hostnameVerifier == null ? new SSLConnectionSocketFactory(sslContext)
                    : new SSLConnectionSocketFactory(sslContext, hostnameVerifier));
        } else {
            builder.setSSLSocketFactory(SSLConnectionSocketFactory.getSystemSocketFactory());
        }
        if (redirectStrategy != null) {
            builder.setRedirectStrategy(redirectStrategy);
        }
        if (httpProxy != null && httpProxy.getAddress() != null) {
            HttpHost proxy = new HttpHost(httpProxy.getAddress(), httpProxy.getPort(),
                    httpProxy.getProtocol() == null ? "http" : httpProxy.getProtocol());
            builder.setProxy(proxy);
            if (httpProxy.getUser() != null) {
                BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                credentialsProvider.setCredentials(new AuthScope(proxy),
                        new UsernamePasswordCredentials(httpProxy.getUser(), httpProxy.getPassword()));
                builder.setDefaultCredentialsProvider(credentialsProvider);
            }
        }
        return builder.build();
    }

    /**
     * A request to uri: params (may be null) go into the query when there is an entity (else, for
     * POST and PUT, into a form body), every header is set, the entity is the body.
     */
    public static HttpUriRequest buildHttpUriRequest(String uri, RequestBuilder requestBuilder,
                                                     Map<String, String> params, Map<String, String> headers,
                                                     HttpEntity entity, String charset)
            throws UnsupportedEncodingException {
        if (!Charset.isSupported(charset)) {
            throw new UnsupportedEncodingException(charset);
        }
        requestBuilder.setUri(uri).setCharset(Charset.forName(charset));
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                requestBuilder.addParameter(entry.getKey(), entry.getValue());
            }
        }
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                requestBuilder.setHeader(entry.getKey(), entry.getValue());
            }
        }
        if (entity != null) {
            requestBuilder.setEntity(entity);
        }
        return requestBuilder.build();
    }

    /**
     * A client over the connection manager, routed as the JVM's proxy selector says
     * (https.proxyHost, ...).
     */
    public static CloseableHttpClient generateClient(org.apache.http.conn.HttpClientConnectionManager connectionManager) {
        return HttpClients.custom().setConnectionManager(connectionManager)
                .setRoutePlanner(new org.apache.http.impl.conn.SystemDefaultRoutePlanner(java.net.ProxySelector.getDefault()))
                .build();
    }

    /**
     * A request to uri: params (may be null) go into the query, formParams (may be null) are the
     * url-encoded form body in the charset (null: UTF-8), every header is set.
     */
    public static HttpUriRequest buildHttpUriRequest(String uri, RequestBuilder requestBuilder,
                                                     Map<String, String> params, Map<String, String> headers,
                                                     Map<String, String> formParams, String charset)
            throws UnsupportedEncodingException {
        String cs = charset == null ? "UTF-8" : charset;
        HttpEntity entity = null;
        if (formParams != null) {
            java.util.List<org.apache.http.NameValuePair> pairs = new java.util.ArrayList<org.apache.http.NameValuePair>();
            for (Map.Entry<String, String> entry : formParams.entrySet()) {
                pairs.add(new org.apache.http.message.BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
            entity = new org.apache.http.client.entity.UrlEncodedFormEntity(pairs, cs);
        }
        return buildHttpUriRequest(uri, requestBuilder, params, headers, entity, cs);
    }
}

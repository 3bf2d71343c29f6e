// Stand-in for the maker's GeefenDownloaderFactory: only the members this project calls.
package org.gardavan.geefen.downloader.factory;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.stream.Collectors;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.gardavan.base.lang.Pair;
import org.gardavan.geefen.HttpDataType;
import org.gardavan.geefen.downloader.Downloader;
import org.gardavan.geefen.downloader.DownloaderListener;
import org.gardavan.geefen.target.GeefenTarget;
import org.gardavan.geefen.target.Page;
import org.gardavan.geefen.target.RequestSettings;
import org.gardavan.util.http.HttpResponseHelper;
import org.gardavan.util.io.InputStreamUtils;

/**
 * Creates downloaders over Apache HttpClient.
 */
public class GeefenDownloaderFactory {
    /**
     * A downloader that keeps no state between targets (no cookies of earlier answers). With
     * dynamic, pages would be rendered by a browser, which is not part of this stand-in.
     */
    public Downloader createStatelessDownloader(boolean dynamic) {
        if (dynamic) {
            throw new UnsupportedOperationException("Dynamic (browser) downloading is not supported!");
        }
        return new HttpDownloader();
    }

    protected static class HttpDownloader implements Downloader {
        protected final CloseableHttpClient httpClient = HttpClients.custom().disableCookieManagement().build();
        protected DownloaderListener downloaderListener;

        public void setDownloaderListener(DownloaderListener downloaderListener) {
            this.downloaderListener = downloaderListener;
        }

        /**
         * A 2xx answer is a page; any other answer, or no answer, a failure.
         */
        public void download(GeefenTarget target) {
            RequestSettings settings = target.getRequestSettings();
            RequestBuilder builder = RequestBuilder.create(settings.getRequestMethod().name())
                    .setUri(settings.getUrl())
                    .setConfig(RequestConfig.custom().setConnectTimeout(settings.getConnTimeout())
                            .setSocketTimeout(settings.getSocketTimeout()).build());
            if (settings.getRequestHeaders() != null) {
                settings.getRequestHeaders().forEach(builder::addHeader);
            }
            if (settings.getCookies() != null && !settings.getCookies().isEmpty()) {
                builder.addHeader("Cookie", settings.getCookies().entrySet().stream()
                        .map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("; ")));
            }
            Page page;
            int statusCode = -1;
            try (CloseableHttpResponse response = httpClient.execute(builder.build())) {
                statusCode = response.getStatusLine().getStatusCode();
                if (statusCode < 200 || statusCode >= 300) {
                    throw new IOException(response.getStatusLine().toString());
                }
                page = toPage(target, response);
            } catch (Exception e) {
                downloaderListener.onFailure(target, statusCode, e);
                return;
            }
            downloaderListener.onSuccess(page);
        }

        protected Page toPage(GeefenTarget target, CloseableHttpResponse response) throws IOException {
            Pair<String, String> contentType = HttpResponseHelper.getContentType(response);
            String charset = response.getEntity() != null && response.getEntity().getContentType() != null
                    && response.getEntity().getContentType().getValue().contains("charset")
                    ? contentType.getValue() : target.getResponseSettings().getCharset();
            byte[] bytes = InputStreamUtils.readInputStream(HttpResponseHelper.getResponseStream(response), -1);
            Page page = new Page();
            page.setUrl(target.getRequestSettings().getUrl());
            page.setMimeType(contentType.getKey());
            page.setCharset(charset);
            page.setFileName(HttpResponseHelper.extractFileName(page.getUrl(), response));
            if (target.getResponseSettings().getDataType() == HttpDataType.HTML) {
                page.setRawText(new String(bytes, Charset.forName(charset)));
            } else {
                page.setRawData(bytes);
            }
            return page;
        }

        public void close() throws IOException {
            httpClient.close();
        }
    }
}

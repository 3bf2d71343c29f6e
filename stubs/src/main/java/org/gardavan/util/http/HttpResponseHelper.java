// Stand-in for the maker's HttpResponseHelper: only the members this project calls.
package org.gardavan.util.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentType;
import org.gardavan.base.lang.Pair;

/**
 * Reads responses.
 */
public abstract class HttpResponseHelper {
    /**
     * The response's mime type (application/octet-stream when it names none) and charset (utf-8
     * when it names none).
     */
    public static Pair<String, String> getContentType(HttpResponse httpResponse) {
        HttpEntity entity = httpResponse.getEntity();
        ContentType contentType = entity == null ? null : ContentType.get(entity);
        String mimeType = contentType == null ? ContentType.APPLICATION_OCTET_STREAM.getMimeType()
                : contentType.getMimeType();
        String charset = contentType == null || contentType.getCharset() == null ? "utf-8"
                : contentType.getCharset().name();
        return new Pair<String, String>(mimeType, charset);
    }

    /**
     * The body's stream (empty when there is no body).
     */
    public static InputStream getResponseStream(HttpResponse httpResponse) throws IOException {
        HttpEntity entity = httpResponse.getEntity();
        return entity == null ? new ByteArrayInputStream(new byte[0]) : entity.getContent();
    }

    /**
     * The file name of a download: the Content-Disposition header's filename, else the last
     * segment of the URI's path ("index.html" for a path ending in "/").
     */
    public static String extractFileName(String uri, HttpResponse httpResponse) {
        org.apache.http.Header header = httpResponse.getFirstHeader("Content-Disposition");
        if (header != null) {
            java.util.regex.Matcher matcher = java.util.regex.Pattern
                    .compile("filename\\*?=\"?(?:[^']*'')?([^\";]+)").matcher(header.getValue());
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        String path = java.net.URI.create(uri).getPath();
        String name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
        return name.isEmpty() ? "index.html" : name;
    }
}

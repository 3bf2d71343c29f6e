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
}

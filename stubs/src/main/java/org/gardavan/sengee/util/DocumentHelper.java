// Stand-in for the maker's DocumentHelper: only the members this project calls.
package org.gardavan.sengee.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * URL of a document kept by the DocumentService: "doc://<taskId>/<type>/<id>[/<name>]", each part
 * URL-encoded.
 */
public abstract class DocumentHelper {
    public static final String DOCUMENT_SCHEME = "doc://";

    public static String buildDocumentUrl(String taskId, String type, String id, String name) {
        StringBuilder sb = new StringBuilder(DOCUMENT_SCHEME);
        sb.append(encode(taskId)).append('/').append(encode(type)).append('/').append(encode(id));
        if (name != null) {
            sb.append('/').append(encode(name));
        }
        return sb.toString();
    }

    protected static String encode(String part) {
        return URLEncoder.encode(String.valueOf(part), StandardCharsets.UTF_8);
    }
}

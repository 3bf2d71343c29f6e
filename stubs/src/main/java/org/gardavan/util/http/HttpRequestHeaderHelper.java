// Stand-in for the maker's HttpRequestHeaderHelper: only the members this project calls.
package org.gardavan.util.http;

import java.util.Map;

/**
 * Request headers every request carries.
 */
public abstract class HttpRequestHeaderHelper {
    /**
     * Adds User-Agent and Accept where the map has none.
     */
    public static void prepareRequestHeaders(Map<String, String> headerMap) {
        headerMap.putIfAbsent("User-Agent", "Oyez");
        headerMap.putIfAbsent("Accept", "*/*");
    }
}

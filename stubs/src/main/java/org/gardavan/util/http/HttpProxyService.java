// Stand-in for the maker's HttpProxyService: only the members this project calls.
package org.gardavan.util.http;

import java.net.Proxy;

/**
 * The proxy that HTTP clients use.
 */
public interface HttpProxyService {
    /**
     * The proxy of the proxy settings with that id; Proxy.NO_PROXY for an empty id.
     */
    Proxy getProxy(String proxySettingsId);
}

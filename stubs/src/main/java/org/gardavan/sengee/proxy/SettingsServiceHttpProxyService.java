// Stand-in for the maker's SettingsServiceHttpProxyService: only the members this project calls.
package org.gardavan.sengee.proxy;

import java.net.InetSocketAddress;
import java.net.Proxy;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.sengee.exception.SengeeRuntimeException;
import org.gardavan.sengee.service.SettingsService;
import org.gardavan.util.http.HttpProxyService;

/**
 * Proxies from the settings service: the settings of a proxy id hold "host", "port" and "type"
 * (HTTP, the default, or SOCKS).
 */
public class SettingsServiceHttpProxyService implements HttpProxyService {
    protected SettingsService settingsService;

    public SettingsServiceHttpProxyService(SettingsService settingsService) {
        this.settingsService = settingsService;
    }

    @Override
    public Proxy getProxy(String proxySettingsId) {
        if (proxySettingsId == null || proxySettingsId.trim().isEmpty()) {
            return Proxy.NO_PROXY;
        }
        GroupParameter settings = settingsService.getSettings(proxySettingsId.trim());
        if (settings == null) {
            throw new SengeeRuntimeException(String.format("There are no proxy settings '%s'!", proxySettingsId));
        }
        Proxy.Type type = Proxy.Type.valueOf(settings.getParameterValue("type", "HTTP").toUpperCase());
        return new Proxy(type, new InetSocketAddress(settings.getParameterValue("host"),
                settings.getParameterValueAsInt("port")));
    }
}

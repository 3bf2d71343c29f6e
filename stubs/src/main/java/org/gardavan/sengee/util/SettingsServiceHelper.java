// Stand-in for the maker's SettingsServiceHelper: only the members this project calls.
package org.gardavan.sengee.util;

import java.util.HashMap;
import java.util.Map;

import org.gardavan.configx.parameter.GroupParameter;

/**
 * Reads typed values out of settings.
 */
public abstract class SettingsServiceHelper {
    /**
     * A proxy's settings: "address", "port" (an Integer), "protocol" (default http), "user" and
     * "password" (null when not given). Settings that name no address give an empty map.
     */
    public static Map<String, Object> getProxyServiceSettings(GroupParameter settings) {
        Map<String, Object> map = new HashMap<String, Object>();
        if (settings == null || settings.getParameterValue("address") == null) {
            return map;
        }
        map.put("address", settings.getParameterValue("address").trim());
        map.put("port", settings.getParameterValueAsInt("port", 80));
        map.put("protocol", settings.getParameterValue("protocol", "http"));
        map.put("user", settings.getParameterValue("user"));
        map.put("password", settings.getParameterValue("password"));
        return map;
    }
}

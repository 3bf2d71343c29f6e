// Stand-in for the maker's FSConfigurationUtils: only the members this project calls.
package org.gardavan.brackets.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.Parameter;
import org.gardavan.configx.parameter.Parameterization;

/**
 * Reads file-system settings: parameter "url" (required), "baseDir" (default "/"), and every
 * other plain parameter of the group as a broker property.
 */
public abstract class FSConfigurationUtils {
    public static final String PARAM_URL = "url";
    public static final String PARAM_BASE_DIR = "baseDir";

    public static UflBrokerConfiguration readUflBrokerConfiguration(GroupParameter settings) {
        if (settings == null) {
            throw new IllegalArgumentException("settings is null!");
        }
        String url = settings.getParameterValue(PARAM_URL, null);
        if (url == null || url.isEmpty()) {
            throw new IllegalArgumentException(
                    "The file system settings have no parameter 'url'!");
        }
        UflBrokerConfiguration configuration = new UflBrokerConfiguration();
        configuration.setUrl(url);
        configuration.setBaseDir(settings.getParameterValue(PARAM_BASE_DIR, "/"));
        Map<String, String> props = new LinkedHashMap<String, String>();
        for (Parameterization parameterization : settings.getParameters()) {
            String name = parameterization.getName();
            if (!(parameterization instanceof Parameter) || PARAM_URL.equals(name)
                    || PARAM_BASE_DIR.equals(name)) {
                continue;
            }
            props.put(name, valueOf((Parameter) parameterization));
        }
        configuration.setPropParams(props);
        return configuration;
    }

    protected static String valueOf(Parameter parameter) {
        try {
            Object value = parameter.getValue();
            return value == null ? null : value.toString();
        } catch (Exception e) {
            throw new IllegalArgumentException(String.format(
                    "Invalid file system setting '%s'!", parameter.getName()), e);
        }
    }
}

// Stand-in for the maker's BrokerFactory: only the members this project calls.
package org.gardavan.brackets.fs;

import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.brackets.ufl.local.LocalUFLBroker;

/**
 * Builds the broker that a file system's settings name by the scheme of their URL: "lfs" (or
 * "file") is the local file system under the base directory.
 */
public abstract class BrokerFactory {
    public static UniformFileBroker createBroker(UflBrokerConfiguration configuration) {
        String url = configuration.getUrl();
        int i = url.indexOf("://");
        String scheme = i < 0 ? url : url.substring(0, i);
        switch (scheme) {
            case "lfs":
            case "file":
                return new LocalUFLBroker(url, configuration.getBaseDir(), configuration.getPropParams());
            default:
                throw new IllegalArgumentException(String.format("Unsupported file system '%s'!", url));
        }
    }
}

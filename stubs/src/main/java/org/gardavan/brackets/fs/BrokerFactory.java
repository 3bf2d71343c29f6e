// Stand-in for the maker's BrokerFactory: only the members this project calls.
package org.gardavan.brackets.fs;

import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.brackets.ufl.local.LocalUFLBroker;

/**
 * Creates the file broker a configuration names. Only local file systems ("lfs://...", files
 * under the configuration's base directory) are served here.
 */
public abstract class BrokerFactory {
    public static UniformFileBroker createBroker(UflBrokerConfiguration configuration) {
        String url = configuration.getUrl();
        if (url != null && url.startsWith("lfs://")) {
            return new LocalUFLBroker(url, configuration.getBaseDir(), configuration.getPropParams());
        }
        throw new IllegalArgumentException(String.format("No file broker serves '%s'!", url));
    }
}

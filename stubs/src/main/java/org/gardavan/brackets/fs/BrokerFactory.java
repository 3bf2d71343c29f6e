// Stand-in for the maker's BrokerFactory: only the members this project calls.
package org.gardavan.brackets.fs;

import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.brackets.ufl.local.LocalUFLBroker;

/**
 * Creates the file broker of a file-system setting. Every store is kept here under a local folder:
 * the setting's baseDir (a relative one is taken from the working directory).
 */
public abstract class BrokerFactory {
    public static UniformFileBroker createBroker(UflBrokerConfiguration configuration) {
        if (configuration == null || configuration.getUrl() == null) {
            throw new IllegalArgumentException("The file broker configuration has no url!");
        }
        return new LocalUFLBroker(configuration.getUrl(), configuration.getBaseDir(),
                configuration.getPropParams());
    }
}

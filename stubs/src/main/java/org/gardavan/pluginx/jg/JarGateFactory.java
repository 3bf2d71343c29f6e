// Stand-in for the maker's JarGateFactory: only the members this project calls.
package org.gardavan.pluginx.jg;

import java.io.IOException;

import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.footstone.auth.AuthSettingsService;

/**
 * Creates the gate a configuration names. Here only "LocalJarGate" (over the configuration's
 * local lib path) exists; a gate over a remote file broker is refused.
 */
public abstract class JarGateFactory {

    public static final String LOCAL_JAR_GATE = "LocalJarGate";

    public static JarGate createJarGate(JarGateConfiguration configuration,
            UflBrokerConfiguration brokerConfiguration, AuthSettingsService authSettingsService)
            throws IOException {
        if (configuration == null) {
            throw new IllegalArgumentException("There is no jar gate configuration!");
        }
        if (LOCAL_JAR_GATE.equals(configuration.getJarGateName())) {
            return new LocalJarGate(configuration.getLocalLibPath());
        }
        throw new IllegalArgumentException(String.format(
                "Jar gate '%s' is not available here; use '%s' with a local lib path!",
                configuration.getJarGateName(), LOCAL_JAR_GATE));
    }
}

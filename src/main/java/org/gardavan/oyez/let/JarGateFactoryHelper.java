/*
 * Creates a JarGate chosen by the configuration's gate name. "LocalJarGate" and "HdfsJarGate" are
 * accepted, and any other name throws IllegalArgumentException. Both kinds prefix the configured
 * local lib path with workDir, which changes the passed configuration in place. The HDFS kind also
 * takes a settings id out of the gate properties and reads those settings through the remote
 * SettingsService. It turns them into a UflBrokerConfiguration and hands that, with the looked-up
 * AuthSettingsService, to JarGateFactory.
 */
package org.gardavan.oyez.let;

import java.io.IOException;

import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.brackets.util.FSConfigurationUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.pluginx.jg.JarGate;
import org.gardavan.pluginx.jg.JarGateConfiguration;
import org.gardavan.pluginx.jg.JarGateFactory;
import org.gardavan.sengee.service.RemoteServiceManager;
import org.gardavan.sengee.service.SettingsService;

public abstract class JarGateFactoryHelper {

    /**
     * Key in the gate properties whose String value names the settings entry that holds the broker
     * configuration.
     */
    public static final String SETTINGS_SERVICE_ID = "settingsServiceId";

    public static final String JAR_STAMPS_FILE = "jarStampsFile.json";

    public static JarGate createJarGate(String workDir,
	    JarGateConfiguration configuration,
	    RemoteServiceManager remoteServiceManager) throws IOException {
	// equals is called on the name, so a null gate name throws NullPointerException rather than
	// the unsupported-gate error.
	if (configuration.getJarGateName().equals(
		"LocalJarGate")) {
	    return createLocalJarGate(workDir, configuration);
	} else if (configuration.getJarGateName().equals(
		"HdfsJarGate")) {
	    return createHdfsJarGate(workDir, configuration,
		    remoteServiceManager);
	} else {
	    throw new IllegalArgumentException(String.format(
		    "Unsupported jar gate %s!",
		    configuration.getJarGateName()));
	}
    }

    protected static JarGate createLocalJarGate(String workDir,
	    JarGateConfiguration configuration) throws IOException {
	// Plain concatenation with no separator added: workDir "/opt/let/" and lib path "lib" give
	// "/opt/let/lib", so workDir must end in its own separator. A second call with the same
	// configuration would prefix the path twice.
	String localLibPath = String.format("%s%s", workDir,
		configuration.getLocalLibPath());
	configuration.setLocalLibPath(localLibPath);
	return JarGateFactory.createJarGate(configuration, null, null);
    }

    protected static JarGate createHdfsJarGate(String workDir,
	    JarGateConfiguration configuration,
	    RemoteServiceManager remoteServiceManager) throws IOException {
	String localLibPath = String.format("%s%s", workDir,
		configuration.getLocalLibPath());
	configuration.setLocalLibPath(localLibPath);
	// remove, not get: the id is taken out of the properties before they reach the factory, so
	// reusing the configuration finds it gone. A non-String value throws ClassCastException.
	String settingsServiceId = (String) configuration.getGateProps()
		.remove(SETTINGS_SERVICE_ID);
	if (settingsServiceId == null) {
	    throw new IllegalArgumentException(
		    "There is no parameter 'settingServiceId'!");
	}
	UflBrokerConfiguration uflBrokerConfiguration = loadBrokerConfiguration(
		settingsServiceId, remoteServiceManager);
	return JarGateFactory.createJarGate(configuration,
		uflBrokerConfiguration, (AuthSettingsService) remoteServiceManager.lookupService(AuthSettingsService.class));
    }

    protected static UflBrokerConfiguration loadBrokerConfiguration(
	    String settingsServiceId,
	    RemoteServiceManager remoteServiceManager) {
	// The settings service must be present; the auth service is passed on as looked up, even if
	// null.
	SettingsService settingsService = (SettingsService) remoteServiceManager
		.lookupService(SettingsService.class);
	if (settingsService == null) {
	    throw new IllegalStateException("There is no settings service!");
	}
	GroupParameter groupParameter = settingsService
		.getSettings(settingsServiceId);
	if (groupParameter == null) {
	    throw new IllegalArgumentException(String.format(
		    "There is no settings '%s'", settingsServiceId));
	}
	return FSConfigurationUtils
		.readUflBrokerConfiguration(groupParameter);
    }
}

/*
 * Exposes, through getters only, what an engine run draws on: graph properties, the JarGate,
 * remote service lookup, environment properties, the job type, the running service that receives
 * notifications, and the engine logger.
 */
package org.gardavan.oyez.engine;

import java.util.Map;
import java.util.Properties;

import org.gardavan.pluginx.jg.JarGate;
import org.gardavan.sengee.service.ProcessRunningService;
import org.gardavan.sengee.service.RemoteServiceFinder;

public interface NativeEngineContext {
    public Map<String, String> getProcessGraphGeerProperties();

    public JarGate getJarGate();

    public RemoteServiceFinder getRemoteServiceFinder();

    public Properties getEnvProps();

    public String getJobType();

    public ProcessRunningService getProcessRunningService();

    public OyezEngineLogger getOyezEngineLogger();
}

// Stand-in for the maker's JarGateConfiguration: only the members this project calls.
package org.gardavan.pluginx.jg;

import java.util.HashMap;
import java.util.Map;

/**
 * Jar gate settings, a bean loaded from the let's YAML: the gate's name ("LocalJarGate"), the
 * local lib folder and the gate's extra properties.
 */
public class JarGateConfiguration {

    protected String jarGateName;
    protected String localLibPath;
    protected Map<String, Object> gateProps = new HashMap<String, Object>();

    public String getJarGateName() {
        return jarGateName;
    }

    public void setJarGateName(String jarGateName) {
        this.jarGateName = jarGateName;
    }

    public String getLocalLibPath() {
        return localLibPath;
    }

    public void setLocalLibPath(String localLibPath) {
        this.localLibPath = localLibPath;
    }

    public Map<String, Object> getGateProps() {
        return gateProps;
    }

    public void setGateProps(Map<String, Object> gateProps) {
        this.gateProps = gateProps;
    }
}

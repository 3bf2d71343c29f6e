// Stand-in for the maker's UflBrokerConfiguration: only the members this project calls.
package org.gardavan.brackets.ufl.conf;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Settings of one file broker: its URL (such as "lfs://data"), the base directory files are kept
 * under, and the broker-specific properties.
 */
public class UflBrokerConfiguration {
    protected String url;
    protected String baseDir;
    protected Map<String, String> propParams = new LinkedHashMap<String, String>();

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getBaseDir() {
        return baseDir;
    }

    public void setBaseDir(String baseDir) {
        this.baseDir = baseDir;
    }

    /**
     * Never null.
     */
    public Map<String, String> getPropParams() {
        return propParams;
    }

    public void setPropParams(Map<String, String> propParams) {
        this.propParams = propParams == null ? new LinkedHashMap<String, String>() : propParams;
    }
}

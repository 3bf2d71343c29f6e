// Stand-in for the maker's SettingServiceParameter: only the members this project calls.
package org.gardavan.sengee.opa;

import org.gardavan.configx.parameter.GroupParameter;

/**
 * An operator's "settingService" group: serviceId names the settings (conf/settings/&lt;id&gt;.xml
 * here), serviceName is its display name.
 */
public class SettingServiceParameter {
    protected String serviceId;
    protected String serviceName;

    public SettingServiceParameter(GroupParameter groupParameter) {
        this.serviceId = groupParameter.getParameterValue("serviceId");
        this.serviceName = groupParameter.getParameterValue("serviceName", serviceId);
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getServiceName() {
        return serviceName;
    }
}

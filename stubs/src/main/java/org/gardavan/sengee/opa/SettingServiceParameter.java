// Stand-in for the maker's SettingServiceParameter: only the members this project calls.
package org.gardavan.sengee.opa;

import org.gardavan.configx.parameter.GroupParameter;

/**
 * The settings an operator uses, from its parameter group: "serviceId" (the settings id that the
 * SettingsService looks up; empty is none) and an optional display "serviceName".
 */
public class SettingServiceParameter {
    protected String serviceId;
    protected String serviceName;

    public SettingServiceParameter(GroupParameter groupParameter) {
        String id = groupParameter.getParameterValue("serviceId", "").trim();
        this.serviceId = id.isEmpty() ? null : id;
        this.serviceName = groupParameter.getParameterValue("serviceName", serviceId);
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getServiceName() {
        return serviceName;
    }
}

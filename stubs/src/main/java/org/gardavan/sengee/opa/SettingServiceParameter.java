// Stand-in for the maker's SettingServiceParameter: only the members this project calls.
package org.gardavan.sengee.opa;

import org.gardavan.configx.parameter.GroupParameter;

/**
 * The settings id of an operator's "settingService" group ("serviceId"; empty is none).
 */
public class SettingServiceParameter {
    protected String serviceId;

    public SettingServiceParameter(GroupParameter groupParameter) {
        String id = groupParameter.getParameterValue("serviceId", "").trim();
        this.serviceId = id.isEmpty() ? null : id;
    }

    public String getServiceId() {
        return serviceId;
    }
}

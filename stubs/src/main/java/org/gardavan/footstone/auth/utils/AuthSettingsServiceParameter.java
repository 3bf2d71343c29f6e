// Stand-in for the maker's AuthSettingsServiceParameter: only the members this project calls.
package org.gardavan.footstone.auth.utils;

/**
 * The id of the auth settings an operator uses.
 */
public class AuthSettingsServiceParameter {
    protected String serviceId;

    public AuthSettingsServiceParameter(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getServiceId() {
        return serviceId;
    }
}

// Stand-in for the maker's AuthSettingsServiceUtils: only the members this project calls.
package org.gardavan.footstone.auth.utils;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.Parameterization;

/**
 * Reads the operator's auth settings reference.
 */
public abstract class AuthSettingsServiceUtils {
    /** The parameter group naming the auth settings: {@code <parametergroup name="authService">}. */
    public static final String PARAM_AUTH_SERVICE = "authService";

    /**
     * The group's "serviceId" (null when empty); null when the operator has no such group.
     */
    public static AuthSettingsServiceParameter readAuthServiceParameter(GroupParameter groupParameter) {
        Parameterization p = groupParameter.getParameter(PARAM_AUTH_SERVICE);
        if (!(p instanceof GroupParameter)) {
            return null;
        }
        String id = ((GroupParameter) p).getParameterValue("serviceId", "").trim();
        return new AuthSettingsServiceParameter(id.isEmpty() ? null : id);
    }
}

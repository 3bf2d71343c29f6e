// Stand-in for the maker's DBConfigurationUtils: only the members this project calls.
package org.gardavan.brackets.util;

import org.gardavan.brackets.db.BracketDBConnectionSettings;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.footstone.auth.AuthSettingsService;

/**
 * Reads a data source's "connectionSettings" group (parameters dbType, dbName, driver, url,
 * address, port, accountName, password).
 */
public abstract class DBConfigurationUtils {
    /**
     * The authentication settings service is taken for the platform's shared accounts; the
     * settings here hold their account and password themselves.
     */
    public static BracketDBConnectionSettings readConnectionSettings(GroupParameter connParameter,
            AuthSettingsService authSettingsService) {
        if (connParameter == null) {
            throw new IllegalArgumentException("There is no parameter group 'connectionSettings'!");
        }
        return new BracketDBConnectionSettings(connParameter.getParameterValue("dbType"),
                connParameter.getParameterValue("dbName"), connParameter.getParameterValue("driver"),
                connParameter.getParameterValue("url"), connParameter.getParameterValue("address", ""),
                connParameter.getParameterValue("port", ""), connParameter.getParameterValue("accountName"),
                connParameter.getParameterValue("password"));
    }
}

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

    /**
     * The URL of the settings: its two %s filled with the address and the port, and the account
     * (with its password) put before the host when there is one and the URL holds none.
     */
    public static String makeUrl(String url, String address, int port, String dbName,
            String accountName, String password) {
        String s = String.format(String.valueOf(url), address, port);
        int i = s.indexOf("://");
        if (accountName != null && !accountName.isEmpty() && i > 0 && s.indexOf('@') < 0) {
            s = s.substring(0, i + 3) + accountName + ":" + (password == null ? "" : password) + "@"
                    + s.substring(i + 3);
        }
        return s;
    }
}

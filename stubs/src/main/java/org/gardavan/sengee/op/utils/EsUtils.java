// Stand-in for the maker's EsUtils: only the members this project calls.
package org.gardavan.sengee.op.utils;

import org.elasticsearch.client.RestHighLevelClient;
import org.gardavan.brackets.db.BracketDBConnectionSettings;
import org.gardavan.brackets.elasticsearch.BracketEsConnectionFactory;
import org.gardavan.brackets.util.DBConfigurationUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.sengee.opa.SettingServiceParameter;
import org.gardavan.sengee.service.SettingsService;
import org.gardavan.sengee.util.OpParameterHelper;

/**
 * Elasticsearch connections from an operator's settings service: the settings' group
 * "connectionSettings".
 */
public abstract class EsUtils {
    public static BracketDBConnectionSettings getConnectionSettings(SettingsService settingsService,
            AuthSettingsService authSettingsService, SettingServiceParameter settingServiceParameter) {
        GroupParameter settings = settingsService.getSettings(settingServiceParameter.getServiceId());
        if (settings == null) {
            throw new IllegalArgumentException(String.format("There are no settings '%s'!",
                    settingServiceParameter.getServiceId()));
        }
        OpParameterHelper.stripOffTabParameter(settings);
        return DBConfigurationUtils.readConnectionSettings(
                (GroupParameter) settings.getParameter("connectionSettings"), authSettingsService);
    }

    public static RestHighLevelClient buildClient(SettingsService settingsService, AuthSettingsService authSettingsService,
            SettingServiceParameter settingServiceParameter, String alias) {
        return BracketEsConnectionFactory.createConnection(
                getConnectionSettings(settingsService, authSettingsService, settingServiceParameter));
    }
}

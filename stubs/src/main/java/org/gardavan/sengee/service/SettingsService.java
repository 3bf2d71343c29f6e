// Stand-in for the maker's SettingsService: only the members this project calls.
package org.gardavan.sengee.service;

import org.gardavan.configx.parameter.GroupParameter;

/**
 * Data-source and service settings by id.
 */
public interface SettingsService {
    /**
     * Null when there are no settings with that id.
     */
    GroupParameter getSettings(String settingsId);
}

// Stand-in for the maker's ResourceSpaceSettingsService: only the members this project calls.
package org.gardavan.sengee.service;

import org.gardavan.configx.parameter.GroupParameter;

/**
 * Settings as seen from one resource space: "<resourceSpace>.<id>" is looked up first, and the
 * plain id when the space has no settings of its own under that id.
 */
public class ResourceSpaceSettingsService implements SettingsService {
    protected String resourceSpace;
    protected SettingsService settingsService;

    public ResourceSpaceSettingsService(String resourceSpace, SettingsService settingsService) {
        if (settingsService == null) {
            throw new IllegalArgumentException("settingsService is null!");
        }
        this.resourceSpace = resourceSpace;
        this.settingsService = settingsService;
    }

    public String getResourceSpace() {
        return resourceSpace;
    }

    public GroupParameter getSettings(String settingsId) {
        if (resourceSpace != null && !resourceSpace.isEmpty() && settingsId != null) {
            GroupParameter settings = settingsService
                    .getSettings(resourceSpace + "." + settingsId);
            if (settings != null) {
                return settings;
            }
        }
        return settingsService.getSettings(settingsId);
    }
}

// Stand-in for the maker's AuthSettingsService: only the members this project calls.
package org.gardavan.footstone.auth;

/**
 * Authentication settings by id. The pieces in the build only look it up and hand it on.
 */
public interface AuthSettingsService {
    /**
     * The settings with that id (an OAuth2AuthSettings for token-based services), or null.
     */
    Object getSettings(String settingsId);
}

// Stand-in for the maker's AuthSettingsService: only the members this project calls.
package org.gardavan.footstone.auth;

/**
 * Authentication settings by id. The pieces in the build only look it up and hand it on.
 */
public interface AuthSettingsService {
}

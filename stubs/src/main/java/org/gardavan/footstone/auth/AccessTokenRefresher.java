// Stand-in for the maker's AccessTokenRefresher: only the members this project calls.
package org.gardavan.footstone.auth;

import java.util.Map;

import org.gardavan.footstone.auth.exception.AuthSettingRefreshException;

/**
 * Fetches a new access token for an account's settings (the auth settings service calls it).
 */
public interface AccessTokenRefresher {
    AuthSettings refresh(AuthSettings authSettings, Map<String, Object> authContext)
            throws AuthSettingRefreshException;
}

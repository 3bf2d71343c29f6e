// Stand-in for the maker's AuthSettingRefreshException: only the members this project calls.
package org.gardavan.footstone.auth.exception;

/**
 * A token refresh failed.
 */
public class AuthSettingRefreshException extends Exception {
    public AuthSettingRefreshException(String message, Throwable cause) {
        super(message, cause);
    }
}

// Stand-in for the maker's CommonAuthSettings: only the members this project calls.
package org.gardavan.footstone.auth.common;

import org.gardavan.footstone.auth.oauth2.OAuth2AuthSettings;

/**
 * An account with a password (an API key and its secret key, for example).
 */
public class CommonAuthSettings extends OAuth2AuthSettings {
    protected String password;

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}

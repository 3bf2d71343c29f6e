// Stand-in for the maker's OAuth2AuthSettings: only the members this project calls.
package org.gardavan.footstone.auth.oauth2;

/**
 * An account and its access token.
 */
public class OAuth2AuthSettings implements org.gardavan.footstone.auth.AuthSettings {
    protected String accountName;
    protected String accessToken;

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    protected java.util.Map<String, String> refreshProps = new java.util.HashMap<String, String>();
    protected long refreshTokenTime;

    /** What a token refresher needs (an app key and its secret key, for example). */
    public java.util.Map<String, String> getRefreshProps() {
        return refreshProps;
    }

    /** When the access token is to be refreshed (epoch ms). */
    public void setRefreshTokenTime(long refreshTokenTime) {
        this.refreshTokenTime = refreshTokenTime;
    }

    protected java.util.Map<String, Object> authProps = new java.util.HashMap<String, Object>();

    /** The account's other properties by name (an app id, ...). */
    public java.util.Map<String, Object> getAuthProps() {
        return authProps;
    }
}

/*
 * Builds OAuth2 access tokens with the cloud-platform scope from service-account JSON, given as a
 * stream or a string. Each method parses the JSON into GoogleCredentials and then returns a token,
 * either from those credentials directly or by impersonating a target principal. No token exists
 * until a refresh call fetches one, so every method refreshes before it reads the token. The
 * String overloads turn the JSON into bytes with the platform default charset.
 */
package org.gardavan.oyez.op.moo.google;

import com.google.auth.oauth2.AccessToken;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.auth.oauth2.ImpersonatedCredentials;
import com.google.auth.oauth2.OAuth2Credentials;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;

public abstract class GcsUtils {

    /**
     * The parsed credentials act only as the source identity: the returned token belongs to
     * targetPrincipal, is valid for lifeSeconds seconds and uses no delegate chain.
     */
    public static AccessToken buildImpersonatedAccessToken(InputStream jsonStream, String targetPrincipal, int lifeSeconds) throws IOException {
        GoogleCredentials credentials = GoogleCredentials.fromStream(jsonStream);
        ImpersonatedCredentials impersonatedCredentials = ImpersonatedCredentials
                .newBuilder()
                .setSourceCredentials(credentials)
                .setTargetPrincipal(targetPrincipal)
                .setScopes(Arrays.asList("https://www.googleapis.com/auth/cloud-platform"))
                .setLifetime(lifeSeconds)
                .setDelegates(null)
                .build();
        // build() does not contact the token service, so without this refresh getAccessToken would
        // have no token to return.
        impersonatedCredentials.refresh();
        return impersonatedCredentials.getAccessToken();
    }

    public static AccessToken buildImpersonatedAccessToken(String jsonString, String targetPrincipal, int lifeSeconds) throws IOException {
        GoogleCredentials credentials
                = GoogleCredentials.fromStream(new ByteArrayInputStream(jsonString.getBytes()));
        ImpersonatedCredentials impersonatedCredentials = ImpersonatedCredentials
                .newBuilder()
                .setSourceCredentials(credentials)
                .setTargetPrincipal(targetPrincipal)
                .setScopes(Arrays.asList("https://www.googleapis.com/auth/cloud-platform"))
                .setLifetime(lifeSeconds)
                .setDelegates(null)
                .build();
        impersonatedCredentials.refresh();
        return impersonatedCredentials.getAccessToken();
    }

    public static AccessToken buildAccessToken(InputStream jsonStream) throws IOException {
        GoogleCredentials credentials
                = GoogleCredentials.fromStream(jsonStream)
                .createScoped("https://www.googleapis.com/auth/cloud-platform");
        // Freshly parsed credentials hold no token yet, so this call always fetches one on the
        // first use.
        credentials.refreshIfExpired();
        return credentials.getAccessToken();
    }

    public static AccessToken buildAccessToken(String jsonString) throws IOException {
        GoogleCredentials credentials
                = GoogleCredentials.fromStream(new ByteArrayInputStream(jsonString.getBytes()))
                .createScoped("https://www.googleapis.com/auth/cloud-platform");
        credentials.refreshIfExpired();
        return credentials.getAccessToken();
    }

    public static AccessToken buildAccessToken(String jsonString, int lifeSeconds) throws IOException {
        GoogleCredentials credentials
                = GoogleCredentials.fromStream(new ByteArrayInputStream(jsonString.getBytes()))
                .createScoped("https://www.googleapis.com/auth/cloud-platform");

        // lifeSeconds becomes the expiration margin, not the token lifetime: a cached token counts
        // as expired once fewer than lifeSeconds seconds remain before it expires, and
        // refreshIfExpired then fetches a new one.
        OAuth2Credentials oAuth2Credentials = credentials.toBuilder().setExpirationMargin(Duration.ofSeconds(lifeSeconds)).build();
        oAuth2Credentials.refreshIfExpired();
        return oAuth2Credentials.getAccessToken();

    }
}

/*
 * Obtains a fresh OAuth2 access token with the client-credentials grant and stores it in the
 * settings object it was given. refresh fills the placeholders of AT_REFRESH_URL from the
 * settings' refresh props and sends a GET through a client built on the injected connection
 * manager. toJson parses the reply, and when no error field is present fillAccessToken writes the
 * token and its expiry back into that same settings object.
 */
package org.gardavan.oyez.op.moo.baidu;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.Validate;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.gardavan.footstone.auth.AccessTokenRefresher;
import org.gardavan.footstone.auth.AuthSettings;
import org.gardavan.footstone.auth.exception.AuthSettingRefreshException;
import org.gardavan.footstone.auth.oauth2.OAuth2AuthSettings;
import org.gardavan.lang.util.PropertyPlaceholder;
import org.gardavan.sengee.exception.SengeeRuntimeException;
import org.gardavan.util.http.HttpClientHelper;

public class BaiduCloudAccessTokenRefresher implements AccessTokenRefresher {
  /**
   * The ${appKey} and ${secKey} placeholders are filled from the settings' refresh props in
   * refresh.
   */
  public static final String AT_REFRESH_URL = "https://aip.baidubce.com/oauth/2.0/token?grant_type=client_credentials&client_id=${appKey}&client_secret=${secKey}";

  protected HttpClientConnectionManager httpClientConnectionManager;

  public BaiduCloudAccessTokenRefresher(
      HttpClientConnectionManager httpClientConnectionManager) {
    Validate.notNull(httpClientConnectionManager,
        "httpClientConnectionManager is null!");
    this.httpClientConnectionManager = httpClientConnectionManager;
  }

  @Override
  public AuthSettings refresh(AuthSettings authSettings,
      Map<String, Object> authContext) throws AuthSettingRefreshException {
    OAuth2AuthSettings oauth2Settings = (OAuth2AuthSettings)authSettings;
    // Thrown before the try block, so it reaches the caller unwrapped rather than as
    // AuthSettingRefreshException.
    if (oauth2Settings.getRefreshProps().size() == 0)
      throw new IllegalArgumentException("The refresh props is empty!");
    String refreshUrl = PropertyPlaceholder.resolvePlaceholders(AT_REFRESH_URL,
        oauth2Settings.getRefreshProps());
    CloseableHttpResponse httpResponse = null;
    try {
      HttpUriRequest httpUriRequest = HttpClientHelper.buildHttpUriRequest(
          refreshUrl, RequestBuilder.get(), null, null, (Map)null,
          null);
      CloseableHttpClient httpClient = HttpClientHelper
          .generateClient(httpClientConnectionManager);
      httpResponse = httpClient.execute(httpUriRequest);
      JsonObject jo = toJson(httpResponse);
      JsonElement je = jo.get("error");
      // An error field marks a failed grant; its description becomes the message, and the catch
      // below wraps it like any other failure.
      if (je != null) {
        throw new SengeeRuntimeException(jo.get("error_description").getAsString());
      }
      fillAccessToken(oauth2Settings, jo);
      return oauth2Settings;
    } catch (Throwable t) {
      throw new AuthSettingRefreshException(t.getMessage(), t);
    } finally {
      // Draining the entity before closing lets the connection manager reuse the connection; a
      // failure on close is ignored, so it cannot hide the result or the original exception.
      if (httpResponse != null) {
        EntityUtils.consumeQuietly(httpResponse.getEntity());
        try {
          httpResponse.close();
        } catch (IOException e) {
        }
      }
    }
  }

  protected JsonObject toJson(CloseableHttpResponse httpResponse)
      throws IOException {
    byte[] bytes = IOUtils.toByteArray(httpResponse.getEntity().getContent());
    String data = new String(bytes, "utf-8");
    JsonParser jsonParser = new JsonParser();
    // The cast fails with ClassCastException if the top level of the body is not a JSON object.
    return (JsonObject)jsonParser.parse(data);
  }

  protected void fillAccessToken(OAuth2AuthSettings authSettings,
      JsonObject jsonObject) {
    authSettings.setAccessToken(jsonObject.get("access_token").getAsString());
    // expires_in is in seconds; the 1000L factor makes the product a long, so 2592000 seconds
    // gives 2,592,000,000 ms added to now without int overflow.
    authSettings.setRefreshTokenTime(System.currentTimeMillis()
        + jsonObject.get("expires_in").getAsInt() * 1000L);
  }
}

// Plain stand-in for the platform's authentication settings service: settings are parameter XML files under conf/.
package org.gardavan.sengee.debug;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Properties;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.Parameterization;
import org.gardavan.configx.parameter.Parameter;
import org.gardavan.configx.parameter.util.ParameterUtils;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.gardavan.footstone.auth.AccessTokenRefresher;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.footstone.auth.common.CommonAuthSettings;
import org.gardavan.footstone.auth.exception.AuthSettingRefreshException;
import org.gardavan.footstone.auth.oauth2.OAuth2AuthSettings;
import org.gardavan.oyez.op.moo.google.GcsUtils;
import org.gardavan.sengee.exception.SengeeRuntimeException;
import org.gardavan.util.xml.XmlAccessException;

/**
 * The auth settings with id X are the file "&lt;dir&gt;/X.xml" (param dir, default conf/auth), a
 * {@code <parameters>} document with "accountName" and "accessToken" (its other parameters are the auth props);
 * no such file gives null. With "serviceAccountKey" (a Google service-account key file) the access token is
 * fetched from the key's token endpoint through GcsUtils.
 */
public class AuthSettingsServiceMockup implements AuthSettingsService {
    protected final String dir;

    public AuthSettingsServiceMockup() {
        this(new Properties());
    }

    public AuthSettingsServiceMockup(Properties params) {
        this.dir = params.getProperty("dir", "conf/auth");
    }

    @Override
    public Object getSettings(String settingsId) {
        if (settingsId == null) {
            return null;
        }
        Path file = Paths.get(dir, settingsId + ".xml");
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            GroupParameter parameters = ParameterUtils.fromXmlString(
                    new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            OAuth2AuthSettings settings = newSettings(parameters);
            settings.setAccountName(parameters.getParameterValue("accountName"));
            settings.setAccessToken(parameters.getParameterValue("accessToken"));
            for (Parameterization p : parameters.getParameters()) {
                if (p instanceof Parameter) {
                    settings.getAuthProps().put(p.getName(), ((Parameter) p).getValue());
                }
            }
            String keyFile = parameters.getParameterValue("serviceAccountKey", "");
            if (!keyFile.isEmpty()) {
                // a Google service account: the access token comes from the key's token endpoint
                String json = new String(Files.readAllBytes(Paths.get(keyFile)), StandardCharsets.UTF_8);
                try {
                    settings.setAccessToken(GcsUtils.buildAccessToken(json, 300).getTokenValue());
                } catch (IOException e) {
                    throw new SengeeRuntimeException(String.format("Can not get the access token of auth settings '%s': %s",
                            settingsId, e.getMessage()), e);
                }
            }
            return refresh(parameters, settings);
        } catch (IOException | XmlAccessException e) {
            throw new SengeeRuntimeException(String.format("Can not read auth settings '%s' (%s)!", settingsId, file), e);
        }
    }

    /** With "password" (an API key's secret key) a CommonAuthSettings, else an OAuth2AuthSettings. */
    protected OAuth2AuthSettings newSettings(GroupParameter parameters) {
        String password = parameters.getParameterValue("password");
        if (password == null) {
            return new OAuth2AuthSettings();
        }
        CommonAuthSettings settings = new CommonAuthSettings();
        settings.setPassword(password);
        return settings;
    }

    /**
     * With "refresher" (an AccessTokenRefresher class, built with a connection manager), the access token
     * comes from it; the refresh props are the parameters of the group "refreshProps".
     */
    protected OAuth2AuthSettings refresh(GroupParameter parameters, OAuth2AuthSettings settings) {
        String refresher = parameters.getParameterValue("refresher");
        if (refresher == null) {
            return settings;
        }
        GroupParameter props = (GroupParameter) parameters.getParameter("refreshProps");
        if (props != null) {
            for (Parameterization p : props.getParameters()) {
                settings.getRefreshProps().put(p.getName(), ((Parameter) p).getValue());
            }
        }
        try {
            return (OAuth2AuthSettings) ((AccessTokenRefresher) Class.forName(refresher)
                    .getConstructor(HttpClientConnectionManager.class)
                    .newInstance(new PoolingHttpClientConnectionManager())).refresh(settings, new HashMap<String, Object>());
        } catch (ReflectiveOperationException | AuthSettingRefreshException e) {
            throw new SengeeRuntimeException(String.format("Can not refresh the access token (%s)!", refresher), e);
        }
    }
}

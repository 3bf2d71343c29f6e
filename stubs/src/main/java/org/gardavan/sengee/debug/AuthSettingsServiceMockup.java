// Plain stand-in for the platform's authentication settings service: settings are parameter XML files under conf/.
package org.gardavan.sengee.debug;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.util.ParameterUtils;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.footstone.auth.oauth2.OAuth2AuthSettings;
import org.gardavan.sengee.exception.SengeeRuntimeException;
import org.gardavan.util.xml.XmlAccessException;

/**
 * The auth settings with id X are the file "&lt;dir&gt;/X.xml" (param dir, default conf/auth), a
 * {@code <parameters>} document with "accountName" and "accessToken"; no such file gives null.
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
            OAuth2AuthSettings settings = new OAuth2AuthSettings();
            settings.setAccountName(parameters.getParameterValue("accountName"));
            settings.setAccessToken(parameters.getParameterValue("accessToken"));
            return settings;
        } catch (IOException | XmlAccessException e) {
            throw new SengeeRuntimeException(String.format("Can not read auth settings '%s' (%s)!", settingsId, file), e);
        }
    }
}

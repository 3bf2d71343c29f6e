// Plain stand-in for the platform's settings service: settings are parameter XML files under conf/.
package org.gardavan.sengee.debug;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.util.ParameterUtils;
import org.gardavan.sengee.exception.SengeeRuntimeException;
import org.gardavan.sengee.service.SettingsService;
import org.gardavan.util.xml.XmlAccessException;

/**
 * The settings with id X are the file "&lt;dir&gt;/X.xml" (param dir, default conf/settings), a
 * {@code <parameters>} document like the graphs' parameters; no such file gives null.
 */
public class SettingsServiceMockup implements SettingsService {
    protected final String dir;

    public SettingsServiceMockup(Properties params) {
        this.dir = params.getProperty("dir", "conf/settings");
    }

    @Override
    public GroupParameter getSettings(String settingsId) {
        if (settingsId == null) {
            return null;
        }
        Path file = Paths.get(dir, settingsId + ".xml");
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            return ParameterUtils.fromXmlString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        } catch (IOException | XmlAccessException e) {
            throw new SengeeRuntimeException(String.format("Can not read settings '%s' (%s)!", settingsId, file), e);
        }
    }
}

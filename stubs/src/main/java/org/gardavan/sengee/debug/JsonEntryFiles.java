// Part of the platform service stand-ins: entries kept as JSON files under conf/.
package org.gardavan.sengee.debug;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.gardavan.sengee.exception.SengeeRuntimeException;

/**
 * The text of "&lt;dir&gt;/&lt;id&gt;.json", or null when the id is null or there is no such file.
 */
public abstract class JsonEntryFiles {
    public static String read(String dir, String id) {
        if (id == null) {
            return null;
        }
        Path file = Paths.get(dir, id + ".json");
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SengeeRuntimeException(String.format("Can not read '%s'!", file), e);
        }
    }
}

// Stand-in for the maker's SengeeJarGate: only the members this project calls.
package org.gardavan.sengee.jg;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.gardavan.pluginx.jg.JarGate;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

/**
 * A JarGate that resolves jars through an inner gate and keeps a stamp ("<length>-<lastModified>")
 * of each local jar it hands out in a JSON file ({"jar name": "stamp"}). A jar seen for the first
 * time or changed since its recorded stamp is registered with the JarDependencyService.
 */
public class SengeeJarGate implements JarGate {
    protected JarGate jarGate;
    protected JarDependencyService jarDependencyService;
    protected File stampsFile;
    protected Map<String, String> stamps;

    public SengeeJarGate(JarGate jarGate, JarDependencyService jarDependencyService,
            String stampsFile) throws IOException {
        if (jarGate == null) {
            throw new IllegalArgumentException("jarGate is null!");
        }
        if (jarDependencyService == null) {
            throw new IllegalArgumentException("jarDependencyService is null!");
        }
        this.jarGate = jarGate;
        this.jarDependencyService = jarDependencyService;
        this.stampsFile = new File(stampsFile);
        this.stamps = loadStamps();
    }

    public synchronized URL getJarURL(String jarName) throws IOException {
        URL url = jarGate.getJarURL(jarName);
        String stamp = stampOf(url);
        if (stamp != null && !stamp.equals(stamps.get(jarName))) {
            stamps.put(jarName, stamp);
            saveStamps();
            jarDependencyService.registJarStamp(jarName, stamp);
        }
        return url;
    }

    /**
     * Null for a jar that is not a local file.
     */
    protected String stampOf(URL url) {
        if (url == null || !"file".equals(url.getProtocol())) {
            return null;
        }
        try {
            File file = new File(url.toURI());
            if (!file.isFile()) {
                return null;
            }
            return String.format("%d-%d", file.length(), file.lastModified());
        } catch (URISyntaxException | IllegalArgumentException e) {
            return null;
        }
    }

    protected Map<String, String> loadStamps() throws IOException {
        Map<String, String> map = new TreeMap<String, String>();
        if (!stampsFile.isFile()) {
            return map;
        }
        Type type = new TypeToken<Map<String, String>>() {
        }.getType();
        try (Reader reader = Files.newBufferedReader(stampsFile.toPath(), StandardCharsets.UTF_8)) {
            Map<String, String> read = new Gson().fromJson(reader, type);
            if (read != null) {
                map.putAll(read);
            }
        } catch (RuntimeException e) {
            throw new IOException(String.format("Invalid jar stamps file '%s'!", stampsFile), e);
        }
        return map;
    }

    protected void saveStamps() throws IOException {
        File dir = stampsFile.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException(String.format("Create directory '%s' failed!", dir));
        }
        try (Writer writer = Files.newBufferedWriter(stampsFile.toPath(), StandardCharsets.UTF_8)) {
            new GsonBuilder().setPrettyPrinting().create().toJson(stamps, writer);
        }
    }
}

// Stand-in for the maker's LocalUFLBroker: only the members this project calls.
package org.gardavan.brackets.ufl.local;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.gardavan.brackets.ufl.UniformFileBroker;

/**
 * Keeps files under a local root directory. Paths are taken relative to the root (a leading "/"
 * included) and may not leave it.
 */
public class LocalUFLBroker extends UniformFileBroker {
    protected final Path root;

    public LocalUFLBroker(String url, String rootPath, Map<String, String> propParams) {
        super(url, rootPath, propParams);
        if (rootPath == null || rootPath.isEmpty()) {
            throw new IllegalArgumentException("rootPath is empty!");
        }
        this.root = new File(rootPath).toPath().toAbsolutePath().normalize();
    }

    /**
     * The local file behind a broker path.
     */
    public File getLocalFile(String path) throws IOException {
        String relative = path == null ? "" : path.replace('\\', '/');
        while (relative.startsWith("/")) {
            relative = relative.substring(1);
        }
        Path resolved = root.resolve(relative).normalize();
        if (!resolved.startsWith(root)) {
            throw new IOException(String.format("Path '%s' is outside of '%s'!", path, url));
        }
        return resolved.toFile();
    }

    public boolean exist(String path) throws IOException {
        return getLocalFile(path).exists();
    }

    public InputStream openInputStream(String path) throws IOException {
        return new FileInputStream(getLocalFile(path));
    }

    public OutputStream openOutputStream(String path) throws IOException {
        return openOutputStream(path, false);
    }

    public OutputStream openOutputStream(String path, boolean append) throws IOException {
        File file = getLocalFile(path);
        File dir = file.getParentFile();
        if (dir != null) {
            // Several operators may create the same folder at once.
            java.nio.file.Files.createDirectories(dir.toPath());
        }
        return new FileOutputStream(file, append);
    }

    public boolean delete(String path) throws IOException {
        File file = getLocalFile(path);
        return file.isFile() && file.delete();
    }

    /**
     * Files stay on disk; the owner of the root decides when they go.
     */
    public void close() {
    }

    public long getSize(String path) throws IOException {
        return getLocalFile(path).length();
    }

    public long getLastModifiedTime(String path) throws IOException {
        return getLocalFile(path).lastModified();
    }

    public String getOwner(String path) throws IOException {
        return Files.getOwner(getLocalFile(path).toPath(), LinkOption.NOFOLLOW_LINKS).getName();
    }

    public boolean isDirectory(String path) throws IOException {
        return getLocalFile(path).isDirectory();
    }

    public List<String> list(String path) throws IOException {
        File dir = getLocalFile(path);
        String[] names = dir.list();
        if (names == null) {
            throw new IOException(String.format("'%s' is not a directory!", path));
        }
        Arrays.sort(names);
        String base = root.relativize(dir.toPath().toAbsolutePath().normalize()).toString().replace('\\', '/');
        List<String> paths = new ArrayList<String>();
        for (String name : names) {
            paths.add(base.isEmpty() ? "/" + name : "/" + base + "/" + name);
        }
        return paths;
    }

    /**
     * Creates the root folder when it is missing.
     */
    public void initialize(org.gardavan.footstone.auth.AuthSettingsService authSettingsService)
            throws IOException {
        if (!root.toFile().isDirectory() && !root.toFile().mkdirs()) {
            throw new IOException(String.format("Create directory '%s' failed!", root));
        }
    }
}

// Stand-in for the maker's UniformFileBroker: only the members this project calls.
package org.gardavan.brackets.ufl;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

import org.gardavan.footstone.auth.AuthSettingsService;

/**
 * A file store reached through one URL (such as "lfs://oyez"). Files are named by paths relative
 * to the broker's root. A broker is closed when the engine that registered it ends.
 */
public abstract class UniformFileBroker implements Closeable {
    protected String url;
    protected String rootPath;
    protected Map<String, String> propParams;

    protected UniformFileBroker(String url, String rootPath, Map<String, String> propParams) {
        if (url == null || url.isEmpty()) {
            throw new IllegalArgumentException("url is empty!");
        }
        this.url = url;
        this.rootPath = rootPath;
        this.propParams = propParams == null ? new LinkedHashMap<String, String>()
                : new LinkedHashMap<String, String>(propParams);
    }

    public String getUrl() {
        return url;
    }

    public String getRootPath() {
        return rootPath;
    }

    public Map<String, String> getPropParams() {
        return Collections.unmodifiableMap(propParams);
    }

    public abstract boolean exist(String path) throws IOException;

    /**
     * Fails with FileNotFoundException when there is no such file.
     */
    public abstract InputStream openInputStream(String path) throws IOException;

    /**
     * Creates or replaces the file; it is complete once the stream is closed.
     */
    public abstract OutputStream openOutputStream(String path) throws IOException;

    public abstract boolean delete(String path) throws IOException;

    /**
     * Opens the connection to the store; the credentials, where a store needs them, come from the
     * auth settings service. A local store needs nothing.
     */
    public void initialize(AuthSettingsService authSettingsService) throws IOException {
    }

    public void destroy() throws IOException {
        close();
    }

    /**
     * The locator of a path of this broker ("a/b.txt" and "/a/b.txt" give "&lt;url&gt;/a/b.txt").
     */
    public UFL buildUfl(String path) {
        return new UFL(url, path);
    }

    public boolean exist(UFL ufl) throws IOException {
        return exist(ufl.getPath());
    }

    /**
     * An existing file or directory; FileNotFoundException when there is none.
     */
    public UniformFile openFile(UFL ufl) throws IOException {
        if (!exist(ufl.getPath())) {
            throw new FileNotFoundException(ufl.getUfl());
        }
        return new UniformFile(this, ufl);
    }

    /**
     * Creates an empty file (replacing one that exists).
     */
    public UniformFile createFile(UFL ufl) throws IOException {
        openOutputStream(ufl.getPath()).close();
        return new UniformFile(this, ufl);
    }

    /**
     * With append, the new bytes follow the file's present content. A store that can't append
     * in place gets the old content written first.
     */
    public OutputStream openOutputStream(String path, boolean append) throws IOException {
        if (!append || !exist(path)) {
            return openOutputStream(path);
        }
        ByteArrayOutputStream old = new ByteArrayOutputStream();
        try (InputStream is = openInputStream(path)) {
            is.transferTo(old);
        }
        OutputStream os = openOutputStream(path);
        old.writeTo(os);
        return os;
    }

    public long getSize(String path) throws IOException {
        return -1;
    }

    public long getLastModifiedTime(String path) throws IOException {
        return 0;
    }

    public String getOwner(String path) throws IOException {
        return null;
    }

    public boolean isDirectory(String path) throws IOException {
        return false;
    }

    /**
     * The paths of the entries directly under a directory, sorted.
     */
    public List<String> list(String path) throws IOException {
        return Collections.emptyList();
    }
}

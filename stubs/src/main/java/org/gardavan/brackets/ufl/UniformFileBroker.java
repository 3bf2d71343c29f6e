// Stand-in for the maker's UniformFileBroker: only the members this project calls.
package org.gardavan.brackets.ufl;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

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
     * Opens what the broker needs (nothing for local stores); settings by id come from the service.
     */
    public void initialize(org.gardavan.footstone.auth.AuthSettingsService authSettingsService)
            throws IOException {
    }

    public void destroy() throws IOException {
        close();
    }

    /**
     * The UFL of a path under this broker.
     */
    public UFL buildUfl(String path) {
        return new UFL(url, path);
    }

    public boolean exist(UFL ufl) throws IOException {
        return exist(ufl.getPath());
    }

    /**
     * Fails with FileNotFoundException when there is no such file.
     */
    public UniformFile openFile(UFL ufl) throws IOException {
        if (!exist(ufl.getPath())) {
            throw new java.io.FileNotFoundException(ufl.getUfl());
        }
        return new UniformFile(this, ufl);
    }

    /**
     * Creates the file empty, replacing what was there.
     */
    public UniformFile createFile(UFL ufl) throws IOException {
        openOutputStream(ufl.getPath()).close();
        return new UniformFile(this, ufl);
    }

    /**
     * Appending copies the old content first where the store can't append.
     */
    public OutputStream openOutputStream(String path, boolean append) throws IOException {
        byte[] old = append && exist(path) ? openInputStream(path).readAllBytes() : new byte[0];
        OutputStream outputStream = openOutputStream(path);
        outputStream.write(old);
        return outputStream;
    }

    /** -1 when unknown. */
    public long getSize(String path) throws IOException {
        return -1;
    }

    /** -1 when unknown. */
    public long getLastModifiedTime(String path) throws IOException {
        return -1;
    }

    /** Null when unknown. */
    public String getOwner(String path) throws IOException {
        return null;
    }
}

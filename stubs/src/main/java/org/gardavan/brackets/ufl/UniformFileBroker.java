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
     * The full name of a path of this broker: the broker's URL followed by the path.
     */
    public String buildUfl(String path) {
        String p = path == null ? "" : path;
        if (url.endsWith("/") || p.startsWith("/")) {
            return url + p;
        }
        return url + "/" + p;
    }

    /**
     * A file named by its full name (see buildUfl) or by a path of this broker.
     */
    public UniformFile openFile(String ufl) throws IOException {
        String path = ufl.startsWith(url) ? ufl.substring(url.length()) : ufl;
        if (!exist(path)) {
            throw new java.io.FileNotFoundException(String.format("There is no file '%s'!", ufl));
        }
        return new UniformFile(this, path);
    }

    /**
     * Milliseconds since the epoch; 0 when the store keeps no time.
     */
    public long getLastModifiedTime(String path) throws IOException {
        return 0L;
    }

    /**
     * Prepares the store; the local stores need no sign-in, so the service is not used.
     */
    public void initialize(org.gardavan.footstone.auth.AuthSettingsService authSettingsService)
            throws IOException {
    }

    public void destroy() throws IOException {
        close();
    }
}

// Stand-in for the maker's UniformFile: only the members this project calls.
package org.gardavan.brackets.ufl;

import java.io.IOException;
import java.io.InputStream;

/**
 * One file of a broker, named by its path relative to the broker's root.
 */
public class UniformFile {
    protected final UniformFileBroker broker;
    protected final String path;

    public UniformFile(UniformFileBroker broker, String path) {
        this.broker = broker;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInputStream() throws IOException {
        return broker.openInputStream(path);
    }

    /**
     * Milliseconds since the epoch; 0 when the store keeps no time.
     */
    public long getLastModifiedTime() throws IOException {
        return broker.getLastModifiedTime(path);
    }
}

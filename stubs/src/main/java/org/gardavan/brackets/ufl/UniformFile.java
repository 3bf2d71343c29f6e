// Stand-in for the maker's UniformFile: only the members this project calls.
package org.gardavan.brackets.ufl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file of a broker, opened or created through UniformFileBroker; its streams go through the
 * broker.
 */
public class UniformFile {
    protected UniformFileBroker broker;
    protected UFL ufl;

    public UniformFile(UniformFileBroker broker, UFL ufl) {
        this.broker = broker;
        this.ufl = ufl;
    }

    public UFL getUfl() {
        return ufl;
    }

    public InputStream getInputStream() throws IOException {
        return broker.openInputStream(ufl.getPath());
    }

    /**
     * Replaces the file's content.
     */
    public OutputStream getOutputStream() throws IOException {
        return broker.openOutputStream(ufl.getPath());
    }

    public OutputStream getOutputStream(boolean append) throws IOException {
        return broker.openOutputStream(ufl.getPath(), append);
    }

    /** -1 when unknown. */
    public long getSize() throws IOException {
        return broker.getSize(ufl.getPath());
    }

    /** -1 when unknown. */
    public long getLastModifiedTime() throws IOException {
        return broker.getLastModifiedTime(ufl.getPath());
    }

    /** Null when unknown. */
    public String getOwner() throws IOException {
        return broker.getOwner(ufl.getPath());
    }
}

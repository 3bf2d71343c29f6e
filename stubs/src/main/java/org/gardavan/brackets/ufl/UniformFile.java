// Stand-in for the maker's UniformFile: only the members this project calls.
package org.gardavan.brackets.ufl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A file or directory of a broker, named by its UFL; every call goes to the broker.
 */
public class UniformFile {
    protected final UniformFileBroker broker;
    protected final UFL ufl;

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
        return getOutputStream(false);
    }

    public OutputStream getOutputStream(boolean append) throws IOException {
        return broker.openOutputStream(ufl.getPath(), append);
    }

    /**
     * The size in bytes, -1 when the broker can't tell.
     */
    public long getSize() throws IOException {
        return broker.getSize(ufl.getPath());
    }

    /**
     * Milliseconds since the epoch, 0 when the broker can't tell.
     */
    public long getLastModifiedTime() throws IOException {
        return broker.getLastModifiedTime(ufl.getPath());
    }

    public String getOwner() throws IOException {
        return broker.getOwner(ufl.getPath());
    }

    public boolean isDirectory() throws IOException {
        return broker.isDirectory(ufl.getPath());
    }

    /**
     * The entries directly under this directory, sorted by name.
     */
    public List<UniformFile> listFiles(FileType fileType) throws IOException {
        List<UniformFile> files = new ArrayList<UniformFile>();
        for (String path : broker.list(ufl.getPath())) {
            UniformFile file = new UniformFile(broker, new UFL(broker.getUrl(), path));
            boolean dir = file.isDirectory();
            if (fileType == FileType.ALL || dir == (fileType == FileType.DIRECTORY)) {
                files.add(file);
            }
        }
        return files;
    }

    @Override
    public String toString() {
        return ufl.getUfl();
    }
}

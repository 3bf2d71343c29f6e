// Stand-in for the maker's EngfsUFLBroker: only the members this project calls.
package org.gardavan.sengee.fs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.gardavan.brackets.ufl.UFL;
import org.gardavan.brackets.ufl.UniformFileBroker;

/**
 * The engine's own file system ("engfs://oyez"): streams that operators hand to one another
 * within one run, kept in memory under their paths. A registered stream is read once; written
 * files keep their bytes and can be read any number of times. Closing the broker drops and closes
 * everything it holds.
 */
public class EngfsUFLBroker extends UniformFileBroker {
    protected final Map<String, InputStream> streams = new LinkedHashMap<String, InputStream>();
    protected final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

    public EngfsUFLBroker(String url, String rootPath, Map<String, String> propParams) {
        super(url, rootPath == null ? "/" : rootPath, propParams);
    }

    protected String normalize(String path) {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("path is empty!");
        }
        String p = path.replace('\\', '/');
        return p.startsWith("/") ? p : "/" + p;
    }

    /**
     * Registers a stream under a path, replacing (and closing) any earlier one.
     */
    public void addInputStream(String path, InputStream inputStream) {
        String key = normalize(path);
        InputStream old;
        synchronized (this) {
            files.remove(key);
            old = streams.put(key, inputStream);
        }
        closeQuietly(old);
    }

    public synchronized boolean exist(String path) {
        String key = normalize(path);
        return streams.containsKey(key) || files.containsKey(key);
    }

    public synchronized InputStream openInputStream(String path) throws IOException {
        String key = normalize(path);
        byte[] data = files.get(key);
        if (data != null) {
            return new ByteArrayInputStream(data);
        }
        InputStream stream = streams.remove(key);
        if (stream == null) {
            throw new FileNotFoundException(String.format("%s%s", url, key));
        }
        return stream;
    }

    public OutputStream openOutputStream(String path) {
        final String key = normalize(path);
        return new ByteArrayOutputStream() {
            private boolean closed = false;

            @Override
            public void close() throws IOException {
                if (closed) {
                    return;
                }
                closed = true;
                InputStream old;
                synchronized (EngfsUFLBroker.this) {
                    old = streams.remove(key);
                    files.put(key, toByteArray());
                }
                closeQuietly(old);
            }
        };
    }

    public boolean delete(String path) {
        String key = normalize(path);
        InputStream old;
        boolean removed;
        synchronized (this) {
            old = streams.remove(key);
            removed = files.remove(key) != null || old != null;
        }
        closeQuietly(old);
        return removed;
    }

    public void close() {
        synchronized (this) {
            for (InputStream stream : streams.values()) {
                closeQuietly(stream);
            }
            streams.clear();
            files.clear();
        }
    }

    protected static void closeQuietly(InputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            // nothing more to do with a stream that is dropped
        }
    }

    /**
     * Registers a stream under a locator of this broker.
     */
    public void addInputStream(UFL ufl, InputStream inputStream) {
        addInputStream(ufl.getPath(), inputStream);
    }

    public synchronized long getSize(String path) {
        byte[] data = files.get(normalize(path));
        return data == null ? -1 : data.length;
    }
}

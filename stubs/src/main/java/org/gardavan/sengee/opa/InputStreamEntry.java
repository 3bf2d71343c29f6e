// Stand-in for the maker's InputStreamEntry: only the members this project calls.
package org.gardavan.sengee.opa;

import java.io.InputStream;

/**
 * A named input stream handed to a stream reader, with its size in bytes (-1 when unknown).
 */
public class InputStreamEntry {
    protected String streamName;
    protected InputStream inputStream;
    protected long streamSize = -1;

    public InputStreamEntry(String streamName) {
        this.streamName = streamName;
    }

    public InputStreamEntry(String streamName, InputStream inputStream, long streamSize) {
        this.streamName = streamName;
        this.inputStream = inputStream;
        this.streamSize = streamSize;
    }

    public String getStreamName() {
        return streamName;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public long getStreamSize() {
        return streamSize;
    }

    public void setStreamSize(long streamSize) {
        this.streamSize = streamSize;
    }

    protected long lastModifiedTime = -1;
    protected String owner;
    protected java.util.Map<String, Object> streamMetas = new java.util.HashMap<String, Object>();

    public long getLastModifiedTime() {
        return lastModifiedTime;
    }

    public void setLastModifiedTime(long lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    /**
     * Never null: a null map set here is replaced by an empty one.
     */
    public java.util.Map<String, Object> getStreamMetas() {
        return streamMetas;
    }

    public void setStreamMetas(java.util.Map<String, Object> streamMetas) {
        this.streamMetas = streamMetas == null ? new java.util.HashMap<String, Object>() : streamMetas;
    }

    public Object getStreamMeta(String name, Object defaultValue) {
        Object value = streamMetas.get(name);
        return value == null ? defaultValue : value;
    }
}

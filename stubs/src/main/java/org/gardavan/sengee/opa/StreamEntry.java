// Stand-in for the maker's StreamEntry: only the members this project calls.
package org.gardavan.sengee.opa;

import java.util.Map;

/**
 * What is known of a stream before it is opened: its name, size in bytes (-1 when unknown),
 * last-modified time (ms), owner and metadata.
 */
public class StreamEntry {
    protected String streamName;
    protected long streamSize = -1;
    protected long lastModifiedTime;
    protected String owner;
    protected Map<String, Object> streamMetas = new java.util.HashMap<String, Object>();

    public StreamEntry(String streamName) {
        this.streamName = streamName;
    }

    public String getStreamName() {
        return streamName;
    }

    public long getStreamSize() {
        return streamSize;
    }

    public void setStreamSize(long streamSize) {
        this.streamSize = streamSize;
    }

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

    public Map<String, Object> getStreamMetas() {
        return streamMetas;
    }

    public void setStreamMetas(Map<String, Object> streamMetas) {
        this.streamMetas = streamMetas;
    }

    /**
     * One metadata value, null when there is none.
     */
    public Object getStreamMeta(String name) {
        return streamMetas == null ? null : streamMetas.get(name);
    }

    /**
     * One metadata value, or the default when there is none.
     */
    public Object getStreamMeta(String name, Object defaultValue) {
        Object value = getStreamMeta(name);
        return value == null ? defaultValue : value;
    }
}

// Stand-in for the maker's InputStreamEntry: only the members this project calls.
package org.gardavan.sengee.opa;

import java.io.InputStream;

/**
 * A named input stream handed to a stream reader, with its size in bytes (-1 when unknown) and
 * the other stream entry attributes.
 */
public class InputStreamEntry extends StreamEntry {
    protected InputStream inputStream;

    public InputStreamEntry(String streamName) {
        super(streamName);
    }

    public InputStreamEntry(String streamName, InputStream inputStream, long streamSize) {
        super(streamName);
        this.inputStream = inputStream;
        this.streamSize = streamSize;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public Object getStreamMeta(String name, Object defaultValue) {
        Object value = getStreamMeta(name);
        return value == null ? defaultValue : value;
    }
}

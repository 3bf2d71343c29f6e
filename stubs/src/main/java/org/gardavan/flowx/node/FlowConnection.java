// Stand-in for the maker's FlowConnection: only the members this project calls.
package org.gardavan.flowx.node;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A directed link from a source port to a destination port, with optional name/value tags
 * (trigger conditions, channel settings, ...).
 */
public class FlowConnection<T> {
    protected FlowPort<T> sourcePort;
    protected FlowPort<T> destinationPort;
    protected Map<String, String> tags = new LinkedHashMap<String, String>();

    public FlowConnection(FlowPort<T> sourcePort, FlowPort<T> destinationPort, Map<String, String> tags) {
        this.sourcePort = sourcePort;
        this.destinationPort = destinationPort;
        if (tags != null) {
            this.tags.putAll(tags);
        }
    }

    public FlowPort<T> getSourcePort() {
        return sourcePort;
    }

    public FlowPort<T> getDestinationPort() {
        return destinationPort;
    }

    public String getTag(String name) {
        return tags.get(name);
    }

    /**
     * All tags; the live map.
     */
    public Map<String, String> getAllTags() {
        return tags;
    }

    @Override
    public String toString() {
        return String.format("%s->%s", sourcePort.getUniqueId(), destinationPort.getUniqueId());
    }

    public void setSourcePort(FlowPort<T> sourcePort) {
        this.sourcePort = sourcePort;
    }

    public void setDestinationPort(FlowPort<T> destinationPort) {
        this.destinationPort = destinationPort;
    }
}

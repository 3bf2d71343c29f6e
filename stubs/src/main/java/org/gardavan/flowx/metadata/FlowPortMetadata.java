// Stand-in for the maker's FlowPortMetadata: only the members this project calls.
package org.gardavan.flowx.metadata;

import java.util.HashMap;
import java.util.Map;

/**
 * Describes one port of a node: name, alias, data type and how it faces (PortType).
 */
public class FlowPortMetadata {
    protected String name;
    protected String alias;
    protected String flowDataType = "/";
    protected PortType type = PortType.GENERAL;
    protected boolean extendable = false;
    protected Map<String, String> attributes = new HashMap<String, String>();

    public FlowPortMetadata(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The alias, or the name when no alias was given.
     */
    public String getAlias() {
        return alias == null ? name : alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getFlowDataType() {
        return flowDataType;
    }

    public void setFlowDataType(String flowDataType) {
        this.flowDataType = flowDataType;
    }

    public PortType getType() {
        return type;
    }

    public void setType(PortType type) {
        this.type = type == null ? PortType.GENERAL : type;
    }

    public boolean isExtendable() {
        return extendable;
    }

    public void setExtendable(boolean extendable) {
        this.extendable = extendable;
    }

    /**
     * Extra attributes given on the graph's port element, such as flowChannel.
     */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * A copy under another name, used when an extendable port is repeated.
     */
    public FlowPortMetadata copyAs(String newName) {
        FlowPortMetadata copy = new FlowPortMetadata(newName);
        copy.flowDataType = flowDataType;
        copy.type = type;
        copy.extendable = extendable;
        copy.attributes.putAll(attributes);
        return copy;
    }

    @Override
    public String toString() {
        return String.format("%s(%s,%s)", name, type, flowDataType);
    }
}

// Stand-in for the maker's FlowNodeMetadata: only the members this project calls.
package org.gardavan.flowx.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.gardavan.configx.parameter.GroupParameter;

/**
 * Describes one node of a flow graph: id, class name (name), alias, parameters, ports, child
 * nodes and the connections among the children and this node's own ports.
 */
public class FlowNodeMetadata {
    protected String id;
    protected String name;
    protected String alias;
    protected GroupParameter parameters = new GroupParameter();
    protected List<FlowPortMetadata> inputPorts = new ArrayList<FlowPortMetadata>();
    protected List<FlowPortMetadata> outputPorts = new ArrayList<FlowPortMetadata>();
    protected List<FlowNodeMetadata> children = new ArrayList<FlowNodeMetadata>();
    protected List<ConnectionMetadata> connections = new ArrayList<ConnectionMetadata>();
    protected boolean stackMode = false;
    protected Map<String, String> attributes = new HashMap<String, String>();

    /**
     * @param id   the node id, unique within the graph
     * @param name the fully qualified class of the node
     */
    public FlowNodeMetadata(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    /**
     * The fully qualified class name of the node.
     */
    public String getName() {
        return name;
    }

    /**
     * The alias, or the id when no alias was given.
     */
    public String getAlias() {
        return alias == null ? id : alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public GroupParameter getParameters() {
        return parameters;
    }

    public void setParameters(GroupParameter parameters) {
        this.parameters = parameters == null ? new GroupParameter() : parameters;
    }

    public List<FlowPortMetadata> getInputPorts() {
        return inputPorts;
    }

    public List<FlowPortMetadata> getOutputPorts() {
        return outputPorts;
    }

    public List<FlowNodeMetadata> getChildren() {
        return children;
    }

    public List<ConnectionMetadata> getConnections() {
        return connections;
    }

    public boolean isStackMode() {
        return stackMode;
    }

    public void setStackMode(boolean stackMode) {
        this.stackMode = stackMode;
    }

    /**
     * Other attributes given on the graph's node element (for example component).
     */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    public FlowNodeMetadata getChildById(String childId) {
        for (FlowNodeMetadata child : children) {
            if (child.getId().equals(childId)) {
                return child;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return String.format("%s(%s)", id, name);
    }

    /**
     * A connection "fromNode.fromPort -> toNode.toPort" with optional tags. A node id equal to
     * the owning node's id means one of the owning node's own ports.
     */
    public static class ConnectionMetadata {
        protected String fromNode;
        protected String fromPort;
        protected String toNode;
        protected String toPort;
        protected Map<String, String> tags = new LinkedHashMap<String, String>();

        public ConnectionMetadata(String fromNode, String fromPort, String toNode, String toPort) {
            this.fromNode = fromNode;
            this.fromPort = fromPort;
            this.toNode = toNode;
            this.toPort = toPort;
        }

        public String getFromNode() {
            return fromNode;
        }

        public String getFromPort() {
            return fromPort;
        }

        public String getToNode() {
            return toNode;
        }

        public String getToPort() {
            return toPort;
        }

        public Map<String, String> getTags() {
            return tags;
        }

        @Override
        public String toString() {
            return String.format("%s.%s->%s.%s", fromNode, fromPort, toNode, toPort);
        }
    }
}

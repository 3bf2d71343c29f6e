// Stand-in for the maker's FlowNode: only the members this project calls.
package org.gardavan.flowx.node;

import java.util.List;
import java.util.Set;

/**
 * A node of a flow graph carrying data of type T through its ports. A container node holds
 * child nodes whose ports are connected to each other and to the container's own ports.
 */
public interface FlowNode<T> {
    String getId();

    /**
     * The node's class name as the graph gave it.
     */
    String getName();

    String getAlias();

    FlowNode getParent();

    Set<FlowPort> getInputPorts();

    Set<FlowPort> getOutputPorts();

    FlowPort getPortByName(String name);

    FlowPort getInputPortByName(String name);

    FlowPort getOutputPortByName(String name);

    List<FlowNode> getChildren();

    /**
     * Adds a built child; the flow node builder calls it after constructing the child.
     */
    void addChild(FlowNode child);

    void initialize();

    void destroy();
}

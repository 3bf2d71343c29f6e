// Stand-in for the maker's Operator: only the members this project calls.
package org.gardavan.sengee.op;

import java.util.List;
import java.util.Set;

import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;

/**
 * An engine operator: a flow node the engine initializes, operates repeatedly and destroys.
 */
public interface Operator {
    String getId();

    String getName();

    String getAlias();

    Set<FlowPort> getInputPorts();

    Set<FlowPort> getOutputPorts();

    List<FlowNode> getChildren();

    void initialize();

    /**
     * Does one round of work.
     */
    Object operate();

    void destroy();

    Set<FlowPort> getInputPortByType(String flowDataType);

    Set<FlowPort> getOutputPortByType(String flowDataType);
}

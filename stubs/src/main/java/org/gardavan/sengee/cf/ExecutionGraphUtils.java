// Stand-in for the maker's ExecutionGraphUtils: only the members this project calls.
package org.gardavan.sengee.cf;

import org.gardavan.flowx.node.FlowConnection;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.flowx.util.FlowxUtils;

/**
 * Changes to a running graph: connections made by operators that build inner pipelines.
 */
public abstract class ExecutionGraphUtils {
    /**
     * Connects an output port to an input port, registered on both ends, with no tags.
     */
    public static FlowConnection addFlowConnection(FlowPort fromPort, FlowPort toPort) {
        return FlowxUtils.addFlowConnection(null, fromPort, toPort);
    }

    /**
     * The graph id of an operator. This engine never renames the operators it builds, so that is
     * the operator's id.
     */
    public static String getOriginalOperatorId(String operatorId) {
        return operatorId;
    }
}

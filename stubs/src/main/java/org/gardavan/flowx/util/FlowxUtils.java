// Stand-in for the maker's FlowxUtils: only the members this project calls.
package org.gardavan.flowx.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.AbstractFlowNode;
import org.gardavan.flowx.node.FlowConnection;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;

/**
 * Graph helpers over a container's children. A child's downstream siblings are the owners of the
 * ports its ports write to (and, for connections the graph declared on trigger or other ports
 * not listed among a node's ports, the nodes those connections name).
 */
public abstract class FlowxUtils {

    /**
     * Connects two ports: the source writes to the destination.
     */
    public static FlowConnection addFlowConnection(Map<String, String> tags, FlowPort fromPort, FlowPort toPort) {
        FlowConnection connection = new FlowConnection(fromPort, toPort, tags);
        fromPort.addToConnection(connection);
        toPort.addFromConnection(connection);
        return connection;
    }

    /**
     * The children that feed no other child, in child order.
     */
    public static List<FlowNode> findEndNodes(FlowNode container) {
        Map<FlowNode, Set<FlowNode>> downstream = buildDownstream(container);
        List<FlowNode> ends = new ArrayList<FlowNode>();
        for (Map.Entry<FlowNode, Set<FlowNode>> entry : downstream.entrySet()) {
            if (entry.getValue().isEmpty()) {
                ends.add(entry.getKey());
            }
        }
        return ends;
    }

    /**
     * The children ordered so that each comes after the children feeding it. Children in a cycle
     * follow in child order once nothing else can be placed.
     */
    public static List<FlowNode> queueFlowNodes(FlowNode container) {
        Map<FlowNode, Set<FlowNode>> downstream = buildDownstream(container);
        Map<FlowNode, Integer> inDegree = new LinkedHashMap<FlowNode, Integer>();
        for (FlowNode child : downstream.keySet()) {
            inDegree.put(child, 0);
        }
        for (Set<FlowNode> targets : downstream.values()) {
            for (FlowNode target : targets) {
                inDegree.put(target, inDegree.get(target) + 1);
            }
        }
        List<FlowNode> queue = new ArrayList<FlowNode>();
        Set<FlowNode> placed = new LinkedHashSet<FlowNode>();
        while (placed.size() < inDegree.size()) {
            FlowNode next = null;
            for (Map.Entry<FlowNode, Integer> entry : inDegree.entrySet()) {
                if (!placed.contains(entry.getKey()) && entry.getValue() == 0) {
                    next = entry.getKey();
                    break;
                }
            }
            if (next == null) {
                // a cycle: take the first child not yet placed
                for (FlowNode child : inDegree.keySet()) {
                    if (!placed.contains(child)) {
                        next = child;
                        break;
                    }
                }
            }
            placed.add(next);
            queue.add(next);
            for (FlowNode target : downstream.get(next)) {
                inDegree.put(target, inDegree.get(target) - 1);
            }
        }
        return queue;
    }

    /**
     * For each child, the other children it writes to.
     */
    protected static Map<FlowNode, Set<FlowNode>> buildDownstream(FlowNode container) {
        Map<FlowNode, Set<FlowNode>> downstream = new LinkedHashMap<FlowNode, Set<FlowNode>>();
        List<FlowNode> children = container.getChildren();
        for (FlowNode child : children) {
            downstream.put(child, new LinkedHashSet<FlowNode>());
        }
        for (FlowNode child : children) {
            Set<FlowPort> ports = new LinkedHashSet<FlowPort>();
            ports.addAll(child.getInputPorts());
            ports.addAll(child.getOutputPorts());
            for (FlowPort port : ports) {
                for (Object o : port.getToPorts()) {
                    FlowNode owner = ((FlowPort) o).getOwner();
                    if (owner != child && downstream.containsKey(owner)) {
                        downstream.get(child).add(owner);
                    }
                }
            }
        }
        if (container instanceof AbstractFlowNode) {
            FlowNodeMetadata metadata = ((AbstractFlowNode) container).getFlowNodeMetadata();
            if (metadata != null) {
                for (FlowNodeMetadata.ConnectionMetadata c : metadata.getConnections()) {
                    FlowNode from = findChild(children, c.getFromNode());
                    FlowNode to = findChild(children, c.getToNode());
                    if (from != null && to != null && from != to) {
                        downstream.get(from).add(to);
                    }
                }
            }
        }
        return downstream;
    }

    protected static FlowNode findChild(List<FlowNode> children, String id) {
        for (FlowNode child : children) {
            if (child.getId().equals(id)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Moves every connection of a port to another port: connections leaving it leave newPort
     * instead, connections reaching it reach newPort; the port is left with none.
     */
    public static void replacePortConnections(FlowPort port, FlowPort newPort) {
        for (Object o : port.getToConnections()) {
            FlowConnection connection = (FlowConnection) o;
            replaceConnectionField(connection, "sourcePort", newPort);
            newPort.addToConnection(connection);
        }
        for (Object o : port.getFromConnections()) {
            FlowConnection connection = (FlowConnection) o;
            replaceConnectionField(connection, "destinationPort", newPort);
            newPort.addFromConnection(connection);
        }
        port.getToConnections().clear();
        port.getFromConnections().clear();
        port.getToPorts().clear();
        port.getFromPorts().clear();
    }

    /**
     * Points one end of a connection ("sourcePort" or "destinationPort") at another port; the port
     * at the other end then writes to (or is fed from) that port instead. The caller registers the
     * connection on the new port.
     */
    public static void replaceConnectionField(FlowConnection connection, String field, FlowPort port) {
        if ("sourcePort".equals(field)) {
            FlowPort old = connection.getSourcePort();
            connection.setSourcePort(port);
            connection.getDestinationPort().getFromPorts().remove(old);
            connection.getDestinationPort().getFromPorts().add(port);
        } else if ("destinationPort".equals(field)) {
            FlowPort old = connection.getDestinationPort();
            connection.setDestinationPort(port);
            connection.getSourcePort().getToPorts().remove(old);
            connection.getSourcePort().getToPorts().add(port);
        } else {
            throw new IllegalArgumentException(String.format("A connection has no port field '%s'!", field));
        }
    }

    /**
     * Drops every connection of a port, at both ends.
     */
    public static void removeFlowConnections(FlowPort port) {
        for (Object o : port.getToConnections()) {
            FlowConnection connection = (FlowConnection) o;
            connection.getDestinationPort().getFromConnections().remove(connection);
            connection.getDestinationPort().getFromPorts().remove(port);
        }
        for (Object o : port.getFromConnections()) {
            FlowConnection connection = (FlowConnection) o;
            connection.getSourcePort().getToConnections().remove(connection);
            connection.getSourcePort().getToPorts().remove(port);
        }
        port.getToConnections().clear();
        port.getFromConnections().clear();
        port.getToPorts().clear();
        port.getFromPorts().clear();
    }
}

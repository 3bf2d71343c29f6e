// Stand-in for the maker's AbstractFlowNode: only the members this project calls.
package org.gardavan.flowx.node;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.metadata.FlowPortMetadata;

/**
 * Base of flow nodes. The constructor takes id, class name, alias and parameters from the
 * metadata and creates the ports it lists through createInputPort/createOutputPort (called from
 * this constructor, before subclass fields are set). Children are added by the flow node builder
 * after the node is constructed.
 *
 * initialize() runs, in order: innerInitialize(), initializeInputPorts(),
 * initializeOutputPorts(), afterPortsInitialized(), initializeChildren() (each child's
 * initialize() by default). destroy() runs destroyChildren() and then innerDestroy(), once, and
 * only for a node whose initialize() was entered.
 */
public abstract class AbstractFlowNode<T> implements FlowNode<T> {
    protected FlowNodeMetadata metadata;
    protected String id;
    protected String name;
    protected String alias;
    protected GroupParameter parameters;
    protected FlowNode parent;
    protected FlowContext flowContext;
    protected List<FlowNode> children = new ArrayList<FlowNode>();
    protected Set<FlowPort> inputPorts = new LinkedHashSet<FlowPort>();
    protected Set<FlowPort> outputPorts = new LinkedHashSet<FlowPort>();
    protected boolean initialized = false;
    /** Set by a node class that always breaks a cycle (a loop controller, say). */
    protected boolean breaker = false;

    public AbstractFlowNode(FlowNodeMetadata flowNodeMetadata, FlowNode parent, FlowContext flowContext) {
        this.metadata = flowNodeMetadata;
        this.id = flowNodeMetadata.getId();
        this.name = flowNodeMetadata.getName();
        this.alias = flowNodeMetadata.getAlias();
        this.parameters = flowNodeMetadata.getParameters();
        if (this.parameters == null) {
            this.parameters = new GroupParameter();
        }
        this.parent = parent;
        this.flowContext = flowContext;
        for (FlowPortMetadata portMetadata : flowNodeMetadata.getInputPorts()) {
            inputPorts.add(createInputPort(portMetadata));
        }
        for (FlowPortMetadata portMetadata : flowNodeMetadata.getOutputPorts()) {
            outputPorts.add(createOutputPort(portMetadata));
        }
    }

    protected FlowPort createInputPort(FlowPortMetadata portMetadata) {
        return new InputPort<T>(portMetadata, this);
    }

    protected FlowPort createOutputPort(FlowPortMetadata portMetadata) {
        return new OutputPort<T>(portMetadata, this);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public FlowNode getParent() {
        return parent;
    }

    /**
     * The metadata this node was built from.
     */
    public FlowNodeMetadata getFlowNodeMetadata() {
        return metadata;
    }

    @Override
    public Set<FlowPort> getInputPorts() {
        return inputPorts;
    }

    @Override
    public Set<FlowPort> getOutputPorts() {
        return outputPorts;
    }

    /**
     * An input port of that name, else an output port of that name, else null.
     */
    @Override
    public FlowPort getPortByName(String name) {
        FlowPort port = getInputPortByName(name);
        if (port != null) {
            return port;
        }
        return getOutputPortByName(name);
    }

    @Override
    public FlowPort getInputPortByName(String name) {
        return findPort(inputPorts, name);
    }

    @Override
    public FlowPort getOutputPortByName(String name) {
        return findPort(outputPorts, name);
    }

    protected static FlowPort findPort(Set<FlowPort> ports, String name) {
        for (FlowPort port : ports) {
            if (port.getName().equals(name)) {
                return port;
            }
        }
        return null;
    }

    @Override
    public List<FlowNode> getChildren() {
        return Collections.unmodifiableList(children);
    }

    @Override
    public void addChild(FlowNode child) {
        children.add(child);
    }

    @Override
    public synchronized void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        innerInitialize();
        initializeInputPorts();
        initializeOutputPorts();
        afterPortsInitialized();
        initializeChildren();
    }

    protected void innerInitialize() {
    }

    protected void initializeInputPorts() {
        for (FlowPort port : inputPorts) {
            port.initialize(flowContext);
        }
    }

    protected void initializeOutputPorts() {
        for (FlowPort port : outputPorts) {
            port.initialize(flowContext);
        }
    }

    protected void afterPortsInitialized() {
    }

    protected void initializeChildren() {
        for (FlowNode child : children) {
            child.initialize();
        }
    }

    @Override
    public synchronized void destroy() {
        if (!initialized) {
            return;
        }
        initialized = false;
        try {
            destroyChildren();
        } finally {
            innerDestroy();
        }
    }

    protected void innerDestroy() {
    }

    protected void destroyChildren() {
        for (FlowNode child : children) {
            child.destroy();
        }
    }

    /**
     * True when the node lies on a cycle: following the ports its ports write to (within its
     * parent) leads back to it. The graph may also say so with the node attribute breaker="true",
     * and a node class by setting the breaker field.
     */
    protected boolean isBreaker() {
        if (breaker) {
            return true;
        }
        String attr = metadata == null ? null : metadata.getAttributes().get("breaker");
        if (attr != null) {
            return Boolean.parseBoolean(attr.trim());
        }
        Set<FlowNode> visited = new HashSet<FlowNode>();
        Deque<FlowNode> stack = new ArrayDeque<FlowNode>();
        stack.push(this);
        while (!stack.isEmpty()) {
            FlowNode node = stack.pop();
            Set<FlowPort> ports = new LinkedHashSet<FlowPort>(node.getOutputPorts());
            ports.addAll(node.getInputPorts());
            for (FlowPort port : ports) {
                for (Object o : port.getToPorts()) {
                    FlowNode next = ((FlowPort) o).getOwner();
                    if (next == this) {
                        return true;
                    }
                    if (next != null && next != parent && visited.add(next)) {
                        stack.push(next);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Writes the data to every output port.
     */
    protected void write(T data) {
        for (FlowPort port : outputPorts) {
            port.write(data);
        }
    }

    @Override
    public String toString() {
        return String.format("%s(%s)", id, name);
    }

    /**
     * The distinct nodes that feed this node's input ports, in port order.
     */
    public Set<FlowNode> getFrom() {
        Set<FlowNode> from = new LinkedHashSet<FlowNode>();
        for (FlowPort port : inputPorts) {
            from.addAll(port.getFroms());
        }
        return from;
    }

    /**
     * The input ports of that flow data type, in port order (possibly none).
     */
    public Set<FlowPort> getInputPortByType(String flowDataType) {
        return findPortsByType(inputPorts, flowDataType);
    }

    /**
     * The output ports of that flow data type, in port order (possibly none).
     */
    public Set<FlowPort> getOutputPortByType(String flowDataType) {
        return findPortsByType(outputPorts, flowDataType);
    }

    protected static Set<FlowPort> findPortsByType(Set<FlowPort> ports, String flowDataType) {
        Set<FlowPort> found = new LinkedHashSet<FlowPort>();
        for (FlowPort port : ports) {
            if (flowDataType.equals(port.getFlowDataType())) {
                found.add(port);
            }
        }
        return found;
    }

    /**
     * The distinct nodes that this node's output ports write to, in port order.
     */
    public Set<FlowNode> getTo() {
        Set<FlowNode> to = new LinkedHashSet<FlowNode>();
        for (FlowPort port : outputPorts) {
            for (Object o : port.getToPorts()) {
                to.add(((FlowPort) o).getOwner());
            }
        }
        return to;
    }
}

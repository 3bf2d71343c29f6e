// Stand-in for the maker's OutputPort: only the members this project calls.
package org.gardavan.flowx.node;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.gardavan.flowx.metadata.FlowPortMetadata;

/**
 * A port that passes the data written into it, after its interceptors, through a channel to every
 * port in {@link #getToPorts()}. The channel is made when the port is initialized, by the flow
 * context's channel factory; its type is the "flowChannel" tag of the first connection that has
 * one, else the port's "flowChannel" attribute, else general. An output port holds no data: it
 * is never ready and reads nothing.
 */
public class OutputPort<T> implements FlowPort<T> {
    public static final String ATTR_FLOW_CHANNEL = "flowChannel";

    protected FlowPortMetadata flowPortMetadata;
    protected String name;
    protected String alias;
    protected String flowDataType;
    protected FlowNode owner;
    protected FlowContext flowContext;
    protected volatile FlowChannel<T> flowChannel;

    protected List<FlowConnection<T>> fromConnections = new CopyOnWriteArrayList<FlowConnection<T>>();
    protected List<FlowConnection<T>> toConnections = new CopyOnWriteArrayList<FlowConnection<T>>();
    protected Set<FlowPort> fromPorts = new LinkedHashSet<FlowPort>();
    protected Set<FlowPort> toPorts = new LinkedHashSet<FlowPort>();
    protected List<FlowDataInterceptor<T>> interceptors = new CopyOnWriteArrayList<FlowDataInterceptor<T>>();

    public OutputPort(FlowPortMetadata flowPortMetadata, FlowNode owner) {
        this.flowPortMetadata = flowPortMetadata;
        this.name = flowPortMetadata.getName();
        this.alias = flowPortMetadata.getAlias();
        this.flowDataType = flowPortMetadata.getFlowDataType();
        this.owner = owner;
    }

    public OutputPort(String name, FlowNode owner) {
        this(new FlowPortMetadata(name), owner);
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
    public String getUniqueId() {
        return String.format("%s.%s", owner == null ? "" : owner.getId(), name);
    }

    @Override
    public FlowNode getOwner() {
        return owner;
    }

    @Override
    public String getFlowDataType() {
        return flowDataType;
    }

    @Override
    public void setFlowDataType(String flowDataType) {
        this.flowDataType = flowDataType;
    }

    /**
     * Builds the channel to the current destination ports.
     */
    @Override
    public void initialize(FlowContext flowContext) {
        this.flowContext = flowContext;
        this.flowChannel = buildFlowChannel();
    }

    protected FlowChannel<T> buildFlowChannel() {
        GeneralFlowChannelFactory factory = flowContext == null ? new GeneralFlowChannelFactory()
                : flowContext.getFlowChannelFactory();
        FlowChannel<T> channel = factory.buildFlowChannel(getFlowChannelType(), getUniqueId());
        for (FlowPort toPort : toPorts) {
            FlowConnection<T> connection = null;
            for (FlowConnection<T> c : toConnections) {
                if (c.getDestinationPort() == toPort) {
                    connection = c;
                    break;
                }
            }
            if (connection == null) {
                connection = new FlowConnection<T>(this, toPort, null);
            }
            channel.addToConnection(connection);
        }
        return channel;
    }

    protected String getFlowChannelType() {
        for (FlowConnection<T> c : toConnections) {
            String type = c.getTag(ATTR_FLOW_CHANNEL);
            if (type != null) {
                return type;
            }
        }
        return flowPortMetadata.getAttribute(ATTR_FLOW_CHANNEL);
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public T read() {
        return null;
    }

    /**
     * Passes the data through the interceptors, then on through the channel. Data an interceptor
     * turns into null is dropped.
     */
    @Override
    public void write(T data) {
        for (FlowDataInterceptor<T> interceptor : interceptors) {
            if (data == null) {
                return;
            }
            data = interceptor.interceptOnWrite(this, data);
        }
        if (data != null) {
            innerWrite(data);
        }
    }

    protected void innerWrite(T data) {
        FlowChannel<T> channel = flowChannel;
        if (channel == null) {
            // written before initialize(): go to the current destinations
            channel = buildFlowChannel();
            flowChannel = channel;
        }
        channel.write(data);
    }

    /**
     * Nothing is buffered here; subclasses that batch override it.
     */
    @Override
    public void flush() {
    }

    @Override
    public List<FlowConnection<T>> getFromConnections() {
        return fromConnections;
    }

    @Override
    public List<FlowConnection<T>> getToConnections() {
        return toConnections;
    }

    @Override
    public boolean hasFromConnections() {
        return !fromConnections.isEmpty();
    }

    @Override
    public boolean hasToConnections() {
        return !toConnections.isEmpty();
    }

    @Override
    public Set<FlowPort> getFromPorts() {
        return fromPorts;
    }

    @Override
    public Set<FlowPort> getToPorts() {
        return toPorts;
    }

    @Override
    public List<FlowNode> getFroms() {
        List<FlowNode> froms = new ArrayList<FlowNode>();
        for (FlowPort port : fromPorts) {
            if (!froms.contains(port.getOwner())) {
                froms.add(port.getOwner());
            }
        }
        return froms;
    }

    @Override
    public void addFromConnection(FlowConnection<T> connection) {
        fromConnections.add(connection);
        fromPorts.add(connection.getSourcePort());
    }

    /**
     * Adds the destination; the channel is rebuilt on the next write.
     */
    @Override
    public void addToConnection(FlowConnection<T> connection) {
        toConnections.add(connection);
        toPorts.add(connection.getDestinationPort());
        flowChannel = null;
    }

    @Override
    public void addInterceptor(FlowDataInterceptor<T> interceptor) {
        interceptors.add(interceptor);
    }

    @Override
    public void addInterceptor(int index, FlowDataInterceptor<T> interceptor) {
        interceptors.add(index, interceptor);
    }

    @Override
    public String toString() {
        return getUniqueId();
    }
}

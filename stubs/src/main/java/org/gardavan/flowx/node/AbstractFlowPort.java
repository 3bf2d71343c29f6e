// Shared by the InputPort and OutputPort stand-ins: the port members they have in common.
package org.gardavan.flowx.node;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.gardavan.flowx.metadata.FlowPortMetadata;

/**
 * A port's name, owner, connections and interceptors; what a write does after the interceptors is
 * the subclass's.
 */
public abstract class AbstractFlowPort<T> implements FlowPort<T> {
    protected FlowPortMetadata flowPortMetadata;
    protected String name;
    protected String alias;
    protected String flowDataType;
    protected FlowNode owner;
    protected FlowContext flowContext;

    protected List<FlowConnection<T>> fromConnections = new CopyOnWriteArrayList<FlowConnection<T>>();
    protected List<FlowConnection<T>> toConnections = new CopyOnWriteArrayList<FlowConnection<T>>();
    protected Set<FlowPort> fromPorts = new LinkedHashSet<FlowPort>();
    protected Set<FlowPort> toPorts = new LinkedHashSet<FlowPort>();
    protected List<FlowDataInterceptor<T>> interceptors = new CopyOnWriteArrayList<FlowDataInterceptor<T>>();

    public AbstractFlowPort(FlowPortMetadata flowPortMetadata, FlowNode owner) {
        this.flowPortMetadata = flowPortMetadata;
        this.name = flowPortMetadata.getName();
        this.alias = flowPortMetadata.getAlias();
        this.flowDataType = flowPortMetadata.getFlowDataType();
        this.owner = owner;
    }

    public AbstractFlowPort(String name, FlowNode owner) {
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

    @Override
    public void initialize(FlowContext flowContext) {
        this.flowContext = flowContext;
    }

    /**
     * Passes the data through the interceptors, then to innerWrite. Data an interceptor turns into
     * null is dropped.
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

    protected abstract void innerWrite(T data);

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

    @Override
    public void addToConnection(FlowConnection<T> connection) {
        toConnections.add(connection);
        toPorts.add(connection.getDestinationPort());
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

// Stand-in for the maker's InputPort: only the members this project calls.
package org.gardavan.flowx.node;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.gardavan.flowx.metadata.FlowPortMetadata;

/**
 * A port that queues the data written into it (by the channels of the ports feeding it) until
 * its owner reads it, first in first out. Any thread may write while another reads.
 */
public class InputPort<T> implements FlowPort<T> {
    protected FlowPortMetadata flowPortMetadata;
    protected String name;
    protected String alias;
    protected String flowDataType;
    protected FlowNode owner;
    protected FlowContext flowContext;

    /**
     * The queued data, oldest first. Lock on it to look at it.
     */
    protected List<T> dataSet = new LinkedList<T>();

    protected List<FlowConnection<T>> fromConnections = new CopyOnWriteArrayList<FlowConnection<T>>();
    protected List<FlowConnection<T>> toConnections = new CopyOnWriteArrayList<FlowConnection<T>>();
    protected Set<FlowPort> fromPorts = new LinkedHashSet<FlowPort>();
    protected Set<FlowPort> toPorts = new LinkedHashSet<FlowPort>();
    protected List<FlowDataInterceptor<T>> interceptors = new CopyOnWriteArrayList<FlowDataInterceptor<T>>();

    public InputPort(FlowPortMetadata flowPortMetadata, FlowNode owner) {
        this.flowPortMetadata = flowPortMetadata;
        this.name = flowPortMetadata.getName();
        this.alias = flowPortMetadata.getAlias();
        this.flowDataType = flowPortMetadata.getFlowDataType();
        this.owner = owner;
    }

    public InputPort(String name, FlowNode owner) {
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

    @Override
    public boolean isReady() {
        synchronized (dataSet) {
            return !dataSet.isEmpty();
        }
    }

    /**
     * Takes the oldest queued data and passes it through the interceptors; null when nothing is
     * queued.
     */
    @Override
    public T read() {
        T data;
        synchronized (dataSet) {
            if (dataSet.isEmpty()) {
                return null;
            }
            data = dataSet.remove(0);
        }
        for (FlowDataInterceptor<T> interceptor : interceptors) {
            data = interceptor.interceptOnRead(this, data);
        }
        return data;
    }

    /**
     * Passes the data through the interceptors, then queues it. Data an interceptor turns into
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

    protected void innerWrite(T data) {
        synchronized (dataSet) {
            dataSet.add(data);
        }
    }

    /**
     * Nothing is buffered on the way in, so there is nothing to flush.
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

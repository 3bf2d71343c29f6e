// Stand-in for the maker's FlowPort: only the members this project calls.
package org.gardavan.flowx.node;

import java.util.List;
import java.util.Set;

/**
 * A port of a flow node. An {@link InputPort} queues what is written into it until read; an
 * {@link OutputPort} passes what is written into it on to its destination ports. Interceptors
 * see every write (before the data is queued or passed on) and every read (after it is taken).
 */
public interface FlowPort<T> {
    String getName();

    String getAlias();

    /**
     * "ownerId.portName".
     */
    String getUniqueId();

    FlowNode getOwner();

    String getFlowDataType();

    void setFlowDataType(String flowDataType);

    void initialize(FlowContext flowContext);

    /**
     * True while data can be read from this port.
     */
    boolean isReady();

    /**
     * Takes the next data, or null when there is none.
     */
    T read();

    void write(T data);

    void flush();

    List<FlowConnection<T>> getFromConnections();

    List<FlowConnection<T>> getToConnections();

    boolean hasFromConnections();

    boolean hasToConnections();

    /**
     * The ports feeding this one; a live set.
     */
    Set<FlowPort> getFromPorts();

    /**
     * The ports this one writes to; a live set, read when the port is initialized.
     */
    Set<FlowPort> getToPorts();

    /**
     * The distinct owners of the ports feeding this one.
     */
    List<FlowNode> getFroms();

    void addFromConnection(FlowConnection<T> connection);

    void addToConnection(FlowConnection<T> connection);

    void addInterceptor(FlowDataInterceptor<T> interceptor);

    /**
     * Inserts at the given position of the chain; position 0 runs first.
     */
    void addInterceptor(int index, FlowDataInterceptor<T> interceptor);
}

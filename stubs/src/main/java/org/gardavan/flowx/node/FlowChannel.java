// Stand-in for the maker's FlowChannel: only the members this project calls.
package org.gardavan.flowx.node;

/**
 * Carries what an output port writes to the destination ports of its connections.
 */
public interface FlowChannel<T> {
    String getName();

    void write(T data);

    /**
     * Adds a destination connection; false if it is already there.
     */
    boolean addToConnection(FlowConnection flowConnection);
}

// Stand-in for the maker's FlowDataInterceptor: only the members this project calls.
package org.gardavan.flowx.node;

/**
 * Sees the data going through a port. Each method returns the data to go on with (the same
 * object, or a replacement).
 */
public interface FlowDataInterceptor<T> {
    T interceptOnRead(FlowPort<T> flowPort, T data);

    T interceptOnWrite(FlowPort<T> flowPort, T data);
}

// Stand-in for the maker's AbstractFlowDataInterceptor: only the members this project calls.
package org.gardavan.flowx.node;

/**
 * Interceptor whose inner methods return a replacement, or null to leave the data as it was.
 */
public abstract class AbstractFlowDataInterceptor<T> implements FlowDataInterceptor<T> {

    @Override
    public T interceptOnRead(FlowPort<T> flowPort, T data) {
        T replaced = innerInterceptOnRead(flowPort, data);
        return replaced == null ? data : replaced;
    }

    @Override
    public T interceptOnWrite(FlowPort<T> flowPort, T data) {
        T replaced = innerInterceptOnWrite(flowPort, data);
        return replaced == null ? data : replaced;
    }

    /**
     * @return a replacement for data, or null to keep data
     */
    protected abstract T innerInterceptOnRead(FlowPort<T> flowPort, T data);

    /**
     * @return a replacement for data, or null to keep data
     */
    protected abstract T innerInterceptOnWrite(FlowPort<T> flowPort, T data);
}

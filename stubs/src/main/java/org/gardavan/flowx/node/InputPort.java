// Stand-in for the maker's InputPort: only the members this project calls.
package org.gardavan.flowx.node;

import java.util.LinkedList;
import java.util.List;

import org.gardavan.flowx.metadata.FlowPortMetadata;

/**
 * A port that queues the data written into it (by the channels of the ports feeding it) until
 * its owner reads it, first in first out. Any thread may write while another reads.
 */
public class InputPort<T> extends AbstractFlowPort<T> {
    /**
     * The queued data, oldest first. Lock on it to look at it.
     */
    protected List<T> dataSet = new LinkedList<T>();

    public InputPort(FlowPortMetadata flowPortMetadata, FlowNode owner) {
        super(flowPortMetadata, owner);
    }

    public InputPort(String name, FlowNode owner) {
        super(name, owner);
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

    protected void innerWrite(T data) {
        synchronized (dataSet) {
            dataSet.add(data);
        }
    }

}

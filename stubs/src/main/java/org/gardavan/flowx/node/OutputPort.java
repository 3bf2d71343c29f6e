// Stand-in for the maker's OutputPort: only the members this project calls.
package org.gardavan.flowx.node;

import org.gardavan.flowx.metadata.FlowPortMetadata;

/**
 * A port that passes the data written into it, after its interceptors, through a channel to every
 * port in {@link #getToPorts()}. The channel is made when the port is initialized, by the flow
 * context's channel factory; its type is the "flowChannel" tag of the first connection that has
 * one, else the port's "flowChannel" attribute, else general. An output port holds no data: it
 * is never ready and reads nothing.
 */
public class OutputPort<T> extends AbstractFlowPort<T> {
    public static final String ATTR_FLOW_CHANNEL = "flowChannel";

    protected volatile FlowChannel<T> flowChannel;

    public OutputPort(FlowPortMetadata flowPortMetadata, FlowNode owner) {
        super(flowPortMetadata, owner);
    }

    public OutputPort(String name, FlowNode owner) {
        super(name, owner);
    }

    /**
     * Builds the channel to the current destination ports.
     */
    @Override
    public void initialize(FlowContext flowContext) {
        super.initialize(flowContext);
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
     * Adds the destination; the channel is rebuilt on the next write.
     */
    @Override
    public void addToConnection(FlowConnection<T> connection) {
        super.addToConnection(connection);
        flowChannel = null;
    }
}

// Stand-in for the maker's GeneralFlowChannelFactory: only the members this project calls.
package org.gardavan.flowx.node;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes flow channels by type. Subclasses add types by overriding createFlowChannel and calling
 * super for the rest. The general type ("general", also any unknown or empty type) hands each
 * written item, as is, to every destination port in connection order.
 */
public class GeneralFlowChannelFactory {
    public static final String GENERAL_CHANNEL_TYPE = "general";

    /**
     * The channel of the given type (null or empty means general).
     */
    public FlowChannel buildFlowChannel(String flowChannelType, String name) {
        if (flowChannelType == null || flowChannelType.isEmpty()) {
            flowChannelType = GENERAL_CHANNEL_TYPE;
        }
        return createFlowChannel(flowChannelType, name);
    }

    protected FlowChannel createFlowChannel(String flowChannelType, String name) {
        return new GeneralFlowChannel(name);
    }

    /**
     * Broadcasts: every destination receives the same item.
     */
    protected static class GeneralFlowChannel extends AbstractFlowChannel<Object> {
        protected final List<FlowConnection> toConnections = new ArrayList<FlowConnection>();

        public GeneralFlowChannel(String name) {
            super(name);
        }

        @Override
        public void write(Object data) {
            for (FlowConnection connection : toConnections) {
                connection.getDestinationPort().write(data);
            }
        }

        @Override
        public boolean addToConnection(FlowConnection flowConnection) {
            if (toConnections.contains(flowConnection)) {
                return false;
            }
            return toConnections.add(flowConnection);
        }
    }
}

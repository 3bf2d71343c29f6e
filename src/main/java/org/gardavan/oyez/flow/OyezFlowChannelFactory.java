/*
 * Adds the "hashFlow" channel type, creating a HashFlowChannel for it and passing every other type
 * to the inherited factory.
 */
package org.gardavan.oyez.flow;

import org.gardavan.flowx.node.FlowChannel;
import org.gardavan.flowx.node.GeneralFlowChannelFactory;

public class OyezFlowChannelFactory extends GeneralFlowChannelFactory {
	@Override
	protected FlowChannel createFlowChannel(String flowChannelType, String name) {
		if (flowChannelType.equals(HashFlowChannel.FLOW_CHANNEL_TYPE)) {
			return new HashFlowChannel(name);
		}
		return super.createFlowChannel(flowChannelType, name);
	}
}

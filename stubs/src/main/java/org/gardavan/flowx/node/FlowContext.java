// Stand-in for the maker's FlowContext: only the members this project calls.
package org.gardavan.flowx.node;

/**
 * What every node and port of one running graph shares.
 */
public interface FlowContext {
    /**
     * Makes the channel an output port writes through.
     */
    GeneralFlowChannelFactory getFlowChannelFactory();
}

// Stand-in for the maker's GeneralFlowContext: only the members this project calls.
package org.gardavan.flowx.node;

/**
 * A flow context holding a replaceable channel factory.
 */
public class GeneralFlowContext implements FlowContext {
    protected GeneralFlowChannelFactory flowChannelFactory = new GeneralFlowChannelFactory();

    @Override
    public GeneralFlowChannelFactory getFlowChannelFactory() {
        return flowChannelFactory;
    }

    public void setFlowChannelFactory(GeneralFlowChannelFactory flowChannelFactory) {
        this.flowChannelFactory = flowChannelFactory == null ? new GeneralFlowChannelFactory() : flowChannelFactory;
    }
}

package org.gardavan.oyez.op;

import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "ChainOperator", type = "Control", version = "1.0", computionFramework = "oyez", inputPorts = {
        @Port(name = "inport1", flowDataType = "/", option = true, extendable = true), }, outputPorts = {
                @Port(name = "outport1", flowDataType = "/", option = true, extendable = true), })
public class ChainOperator extends AbstractOyezContainerOperator {
    public ChainOperator(FlowNodeMetadata operatorMetadata, FlowNode parent,
            EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void operatorInitialize() {

    }

    @Override
    protected void operatorDestroy() {

    }

    @Override
    protected void innerOperate() {
        // Each pass runs every unfinished child once, in queue order. The chain is finished only
        // after a pass in which no child needed to run; the flag is set once the pass is over, so
        // that no downstream operator sees the chain finished while a child still runs.
        boolean allFinished = true;
        for (OyezOperator operator : queuedOperators) {
            if (!operator.isFinished()) {
                operator.operate();
                allFinished = false;
            }
        }
        finished = allFinished;
    }
}

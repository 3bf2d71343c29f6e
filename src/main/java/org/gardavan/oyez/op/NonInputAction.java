/*
 * Operator whose work is one call to action(): it stays ready and has more data until innerOperate
 * has returned once.
 */
package org.gardavan.oyez.op;

import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;

public abstract class NonInputAction extends AbstractOyezOperator {
    protected boolean operated = false;

    public NonInputAction(FlowNodeMetadata operatorMetadata, FlowNode parent,
            EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    protected boolean isReady() {
        return !operated;
    }

    protected boolean hasMoreData() {
        return !operated;
    }

    protected void innerOperate() {
        action();
        // Set only after action() returns, so an action that throws leaves the operator ready to
        // run again.
        operated = true;
    }

    protected abstract void action();
}

/*
 * Base for script command operators that process one row at a time: the constructor turns batch
 * mode off, and the feature, initialize and destroy hooks do nothing.
 */
package org.gardavan.oyez.op.thint.paddle;

import java.util.HashMap;
import java.util.Map;

import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.BaseScriptCommandOperator;
import org.gardavan.oyez.op.EngineContext;

public abstract class AbstractPaddleCommandOperator
        extends BaseScriptCommandOperator {

    /**
     * Parameter map for subclasses; it starts empty.
     */
    protected Map<String, Object> paramMap = new HashMap<String, Object>();

    public AbstractPaddleCommandOperator(FlowNodeMetadata operatorMetadata,
            FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        // Set after the super constructor returns, so it overrides any value that constructor
        // left.
        batchMode = false;
    }

    protected void buildFeatureStates() {
    }

    protected void operatorInitialize() {
    }

    protected void operatorDestroy() {
    }
}

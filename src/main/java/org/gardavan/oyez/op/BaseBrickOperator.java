/*
 * Base for brick operators, which do their work through build on a serializable input; readiness
 * is fixed false and innerOperate does nothing, both final so subclasses cannot change them.
 */
package org.gardavan.oyez.op;

import java.io.Serializable;

import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;

public abstract class BaseBrickOperator extends AbstractOyezOperator {

	public BaseBrickOperator(FlowNodeMetadata operatorMetadata, FlowNode parent,
			EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

	@Override
	protected void buildFeatureStates() {
	}

	@Override
	protected final boolean isReady() {
		return false;
	}

	@Override
	protected final void innerOperate() {
	}

	public abstract Serializable build(Serializable input);

	@Override
	protected void operatorInitialize() {
	}

	@Override
	protected void operatorDestroy() {
	}
}

/*
 * Debug action with no input ports that either waits or fails, for testing blocking and error
 * paths in a flow. presetAttributes reads its two settings, and they then drive every call to
 * action.
 */
package org.gardavan.oyez.op.debug;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.NonInputAction;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationRuntimeException;

@OpDefiner(name = "ConsoleInput", type = "Debug",
		version = "1.0", computionFramework = "oyez", inputPorts = {}, outputPorts = {})
public class ConsoleInputAction extends NonInputAction {
	// The field starts at 0, but presetAttributes replaces it with the configured value, or 500
	// milliseconds when none is given.
	protected long blockTime = 0;
	protected boolean success = true;

	public ConsoleInputAction(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

	@Override
	protected void presetAttributes(GroupParameter groupParameter) {
		success = groupParameter.getParameterValueAsBoolean("success", true);
		blockTime = groupParameter.getParameterValueAsLong("blockTime", 500);
	}

	@Override
	protected void buildFeatureStates() {
	}

	@Override
	protected void operatorInitialize() {
	}

	@Override
	protected void operatorDestroy() {
	}

	@Override
	protected void action() {
		// When success is false the action throws instead of sleeping. An interrupt during the
		// sleep sets the thread's interrupt flag again and returns normally.
		if (success) {
			try {
				Thread.sleep(blockTime);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		} else {
			throw new OperationRuntimeException(String.format("Action failed!"));
		}
	}

}

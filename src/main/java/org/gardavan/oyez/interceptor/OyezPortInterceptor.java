/*
 * Intercepts row sets passing through a flow port and hands them to a SpeedControler, which counts
 * rows, updates the port's tracker and throttles writers. The constructor finds that tracker by
 * matching the port's name among the port trackers of the owning operator. Both hooks are
 * synchronized on the interceptor and return null.
 */
package org.gardavan.oyez.interceptor;

import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.node.AbstractFlowDataInterceptor;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.OyezOperator;
import org.gardavan.sengee.op.GeneralPortTracker;
import org.gardavan.sengee.op.OperatorTracker;
import org.gardavan.sengee.op.PortTracker;

public class OyezPortInterceptor extends
		AbstractFlowDataInterceptor<PlRowSet> {
	protected EngineContext runtimeContext;

	protected SpeedControler speedControler;

	public OyezPortInterceptor(FlowPort flowPort, boolean calcCached,
			EngineContext runtimeContext) {
		PortTracker portTracker = getPortTracker(flowPort);
		speedControler = new SpeedControler(flowPort.getUniqueId(),
				(GeneralPortTracker) portTracker, calcCached, runtimeContext);
		this.runtimeContext = runtimeContext;
	}

	protected PortTracker getPortTracker(FlowPort flowPort) {
		// The port's owner must be an OyezOperator and the matched tracker a GeneralPortTracker,
		// or the casts throw ClassCastException. When no name matches, the method throws
		// IllegalArgumentException.
		OyezOperator operator = (OyezOperator) flowPort.getOwner();
		OperatorTracker operatorTracker = operator.getOperatorTracker();

		for (PortTracker portTracker : operatorTracker.getPortTrackers()) {
			if (portTracker.getName().equals(flowPort.getName())) {
				return portTracker;
			}
		}

		throw new IllegalArgumentException(String.format(
				"Invalid flow port '%s'", flowPort.getUniqueId()));
	}

	@Override
	protected synchronized PlRowSet innerInterceptOnRead(
			FlowPort<PlRowSet> flowPort, PlRowSet rowSet) {
		speedControler.read(rowSet);
		return null;
	}

	@Override
	protected synchronized PlRowSet innerInterceptOnWrite(
			FlowPort<PlRowSet> flowPort, PlRowSet rowSet) {
		speedControler.write(rowSet);
		return null;
	}
}

/*
 * Registers a Doris connection operator that has no inputs and emits a "/res/rdbconn/doris"
 * connection on connOut.
 */
package org.gardavan.oyez.op.res.db;

import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "DorisConn", type = "Input", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, 
inputPorts = {}, outputPorts = {
		@Port(name = "connOut", flowDataType = "/res/rdbconn/doris", option = false) },
parameters = "", compoxes = {})
public class DorisConn extends AbstractRdbConn {

	public DorisConn(FlowNodeMetadata operatorMetadata, FlowNode parent,
			EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
		// This is set after the super call, so it replaces any value the base constructor left. It
		// matches the connIn type that DorisReader and DorisWriter accept.
		connType = "/res/rdbconn/doris";
	}

}

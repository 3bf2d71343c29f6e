/*
 * Declares a DM8 connection operator that produces a relational connection resource for the DM8
 * reader and writer operators, and builds on AbstractRdbConn.
 */
package org.gardavan.oyez.op.res.db;

import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

/**
 * Takes no inputs and has no parameters; its single required output is the connection that feeds
 * the connIn ports.
 */
@OpDefiner(name = "DM8Conn", type = "Input", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = {
}, outputPorts = {
        @Port(name = "connOut", flowDataType = "/res/rdbconn/dm8", option = false) }, parameters = "", compoxes = {})
public class DM8Conn extends AbstractRdbConn {

	public DM8Conn(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
		// Assigned after super() returns, so it replaces any value the base constructor left; it
		// must equal the connOut flowDataType.
		connType = "/res/rdbconn/dm8";
	}

}

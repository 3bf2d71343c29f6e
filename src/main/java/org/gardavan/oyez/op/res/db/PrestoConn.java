/*
 * Defines a flow input operator with no inputs that publishes a Presto connection resource on its
 * connOut port, with connection handling inherited from AbstractRdbConn.
 */
package org.gardavan.oyez.op.res.db;

import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(
		name = "PrestoConn",
		type = "Input",
		version = "portraits.0",
		portrait = "",
		computionFramework = "oyez",
		replica = -1,
		inputPorts = {},
		outputPorts = {
				@Port(name = "connOut", flowDataType = "/res/rdbconn/presto", option = false)
		},
		parameters = "",
		compoxes = {}
)
public class PrestoConn extends AbstractRdbConn {

	public PrestoConn(FlowNodeMetadata flowNodeMetadata, FlowNode parent, EngineContext engineContext) {
		super(flowNodeMetadata, parent, engineContext);
		// This is the same type string as connOut above and as the connIn ports of PrestoReader
		// and PrestoWriter.
		this.connType = "/res/rdbconn/presto";
	}
}

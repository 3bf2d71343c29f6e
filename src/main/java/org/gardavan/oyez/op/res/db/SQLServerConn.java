/*
 * Declares the SQL Server connection resource operator, which has no inputs and emits a connection
 * on connOut. The connection work itself is inherited.
 */
package org.gardavan.oyez.op.res.db;

import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "SQLServerConn", type = "Input", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = {}, outputPorts = @Port(name = "connOut", flowDataType = "/res/rdbconn/sqlServer", option = false), parameters = "", compoxes = {})
public class SQLServerConn extends AbstractRdbConn {

	public SQLServerConn(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
		// Uses the same type path as the connOut port, which the reader and writer connIn ports
		// also declare.
		connType = "/res/rdbconn/sqlServer";
	}

}

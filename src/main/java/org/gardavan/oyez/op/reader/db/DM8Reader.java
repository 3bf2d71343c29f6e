/*
 * Declares a DM8 database reader operator, registered through its OpDefiner annotation, whose
 * reading behaviour comes entirely from AbstractRdbReader; it can take a DM8 connection and a
 * context, and emits data.
 */
package org.gardavan.oyez.op.reader.db;

import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

/**
 * Both inputs are optional, but dataOut is required; connIn's type matches the connOut port that
 * DM8Conn declares. The ctrlOptions parameter table has an empty head and is flagged c_Unsupport.
 */
@OpDefiner(name = "DM8Reader", type = "Input", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = {
        @Port(name = "connIn", flowDataType = "/res/rdbconn/dm8", option = true),
        @Port(name = "ctxIn", flowDataType = "/", option = true) }, outputPorts = {
                @Port(name = "dataOut", flowDataType = "/", option = false) }, parameters = "<parameters><parametertable name=\"ctrlOptions\" c_Alias=\"查询优化参数\" c_Unsupport=\"true\"><head></head></parametertable></parameters>", compoxes = {})
public class DM8Reader extends AbstractRdbReader {

	// Passes all three arguments unchanged to AbstractRdbReader and adds no DM8-specific setup.
	public DM8Reader(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

}

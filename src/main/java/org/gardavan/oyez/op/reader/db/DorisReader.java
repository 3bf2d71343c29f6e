/*
 * Registers a Doris reader operator that inherits all of its behaviour from AbstractRdbReader,
 * with the annotation declaring its ports and parameters.
 */
package org.gardavan.oyez.op.reader.db;

import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

/**
 * Both inputs are optional, and connIn accepts only "/res/rdbconn/doris" data, which is the type
 * DorisConn emits. The dataOut output is not optional.
 */
@OpDefiner(name = "DorisReader", type = "Input", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = {
		@Port(name = "connIn", flowDataType = "/res/rdbconn/doris", option = true),
		@Port(name = "ctxIn", flowDataType = "/", option = true) }, 
outputPorts = {
		@Port(name = "dataOut", flowDataType = "/", option = false)},
parameters = "<parameters>" + 
			"<parametertable name=\"ctrlOptions\" c_Alias=\"查询优化参数\" c_Unsupport=\"true\">" + 
			"<head>" + 
			"</head>" + 
			"</parametertable>" + 
			"</parameters>",
compoxes = {})
public class DorisReader extends AbstractRdbReader {
	// Passes its arguments unchanged to the base reader.
	public DorisReader(FlowNodeMetadata operatorMetadata, FlowNode parent,
			EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

}

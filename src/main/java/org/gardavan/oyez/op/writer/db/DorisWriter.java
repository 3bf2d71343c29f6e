/*
 * Registers a Doris writer operator that takes a connection and data and has no outputs, with its
 * writing inherited from AbstractRdbWriter.
 */
package org.gardavan.oyez.op.writer.db;

import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * connIn accepts only "/res/rdbconn/doris" and dataIn accepts any "/" data. Both are optional, and
 * no parameters are declared.
 */
@OpDefiner(name = "DorisWriter", 
type = "Output", 
version = "1.0", 
portrait = "", 
computionFramework = "oyez", 
replica = -1, 
inputPorts = {
		@Port(name = "connIn", flowDataType = "/res/rdbconn/doris", option = true),
		@Port(name = "dataIn", flowDataType = "/", option = true) }, 
outputPorts = {},
parameters = "",
compoxes = {})
public class DorisWriter extends AbstractRdbWriter {
	private static Logger logger = LoggerFactory.getLogger(DorisWriter.class);

	// Hands construction to AbstractRdbWriter without extra setup.
	public DorisWriter(FlowNodeMetadata operatorMetadata, FlowNode parent,
			EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

}

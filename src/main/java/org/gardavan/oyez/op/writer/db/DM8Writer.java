/*
 * Declares a DM8 database writer operator, registered through OpDefiner as an Output node, whose
 * writing behaviour is inherited from AbstractRdbWriter; it consumes a DM8 connection and incoming
 * data.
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
 * Both inputs are optional, and it has no outputs, no parameters and no compoxes; connIn accepts
 * only the type DM8Conn emits.
 */
@OpDefiner(name = "DM8Writer", type = "Output", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = {
        @Port(name = "connIn", flowDataType = "/res/rdbconn/dm8", option = true),
        @Port(name = "dataIn", flowDataType = "/", option = true) }, outputPorts = {}, parameters = "", compoxes = {})
public class DM8Writer extends AbstractRdbWriter {
	private static Logger logger = LoggerFactory.getLogger(DM8Writer.class);

	// Passes all three arguments unchanged to AbstractRdbWriter; unlike DM8Conn, it sets no
	// connection type.
	public DM8Writer(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

}

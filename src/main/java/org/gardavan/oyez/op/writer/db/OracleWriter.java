/*
 * Declares the Oracle output operator. It accepts an optional Oracle connection on connIn, which
 * has the same type as OracleConn's connOut, and optional data on dataIn, and it has no output
 * ports. It adds no methods of its own, so all writing behaviour comes from AbstractRdbWriter.
 */
package org.gardavan.oyez.op.writer.db;

import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@OpDefiner(name = "OracleWriter", type = "Output", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = {
        @Port(name = "connIn", flowDataType = "/res/rdbconn/oracle", option = true),
        @Port(name = "dataIn", flowDataType = "/", option = true) }, outputPorts = {}, parameters = "", compoxes = {})
public class OracleWriter extends AbstractRdbWriter {
    private static Logger logger = LoggerFactory.getLogger(OracleWriter.class);

    // Only passes its arguments on to the superclass.
    public OracleWriter(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

}

/*
 * Declares the Sybase output operator, a sink with no output ports. It takes a connection on
 * connIn and data on dataIn, and leaves the writing itself to AbstractRdbWriter.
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
 * connIn uses the same type string that SybaseConn emits, and both inputs are flagged option =
 * true. The parameters string is empty, so the operator declares no configurable options.
 */
@OpDefiner(name = "SybaseWriter", type = "Output",
        version = "1.0", portrait = "",
        computionFramework = "oyez",
        replica = -1, inputPorts = {
        @Port(name = "connIn", flowDataType = "/res/rdbconn/sybase", option = true),
        @Port(name = "dataIn", flowDataType = "/", option = true)},
        outputPorts = {}, parameters = "", compoxes = {})
public class SybaseWriter extends AbstractRdbWriter {
    // A static logger named after SybaseWriter, so any output is tagged with this class.
    private static Logger logger = LoggerFactory
            .getLogger(SybaseWriter.class);

    // Hands its arguments unchanged to AbstractRdbWriter and, unlike SybaseConn, sets no fields of
    // its own.
    public SybaseWriter(FlowNodeMetadata operatorMetadata, FlowNode parent,
                        EngineContext context) {
        super(operatorMetadata, parent, context);
    }
}

/*
 * Declares a Sybase input operator for the oyez framework. The class adds only a constructor, so
 * all reading comes from AbstractRdbReader, and the annotation supplies its ports and parameter
 * table.
 */
package org.gardavan.oyez.op.reader.db;

import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

/**
 * The connIn type string matches the connOut port of SybaseConn, so that operator can feed this
 * one. ctxIn takes the root type "/", and dataOut is the only port flagged option = false.
 */
@OpDefiner(name = "SybaseReader", type = "Input",
        version = "1.0", portrait = "",
        computionFramework = "oyez",
        replica = -1, inputPorts = {
        @Port(name = "connIn", flowDataType = "/res/rdbconn/sybase", option = true),
        @Port(name = "ctxIn", flowDataType = "/", option = true)},
        outputPorts = @Port(name = "dataOut", flowDataType = "/", option = false),
        parameters = "<parameters><parametertable name=\"ctrlOptions\" c_Alias=\"查询优化参数\" c_Unsupport=\"true\"><head></head></parametertable></parameters>",
        compoxes = {})
public class SybaseReader extends AbstractRdbReader {
    // Passes the metadata, parent node and engine context to the base reader unchanged.
    public SybaseReader(FlowNodeMetadata operatorMetadata, FlowNode parent,
                        EngineContext context) {
        super(operatorMetadata, parent, context);
    }
}

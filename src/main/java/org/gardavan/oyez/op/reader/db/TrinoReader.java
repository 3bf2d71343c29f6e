/*
 * Declares a Trino input operator whose reading behaviour all comes from AbstractRdbReader; the
 * class adds only its registration metadata. It accepts an optional Trino connection on connIn and
 * an optional context on ctxIn, and it sends data out on the required dataOut port.
 */
package org.gardavan.oyez.op.reader.db;

import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

/**
 * The connIn flow type is the same string that TrinoConn declares for connOut.
 */
@OpDefiner(name = "TrinoReader", type = "Input", version = "portraits.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = {
        @Port(name = "connIn", flowDataType = "/res/rdbconn/trino", option = true),
        @Port(name = "ctxIn", flowDataType = "/", option = true)}, outputPorts = {
        @Port(name = "dataOut", flowDataType = "/", option = false)}, parameters = "<parameters><parametertable name=\"ctrlOptions\" c_Alias=\"查询优化参数\" c_Unsupport=\"true\"><head></head></parametertable></parameters>", compoxes = {})
public class TrinoReader extends AbstractRdbReader {

    public TrinoReader(FlowNodeMetadata operatorMetadata, FlowNode parent,
                       EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }
}

/*
 * Defines a Trino connection operator with no input ports that exposes connOut, reusing
 * AbstractRdbConn and only tagging it with the Trino connection type.
 */
package org.gardavan.oyez.op.res.db;

import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

/**
 * Trino连接算子
 */
@OpDefiner(name = "TrinoConn", type = "Input", version = "portraits.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = {
}, outputPorts = {@Port(name = "connOut", flowDataType = "/res/rdbconn/trino", option = false)}, parameters = "", compoxes = {})
public class TrinoConn extends AbstractRdbConn {

    public TrinoConn(FlowNodeMetadata operatorMetadata, FlowNode parent,
                     EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        // This runs after the superclass constructor returns, so code in that constructor cannot
        // see this value.
        connType = "/res/rdbconn/trino";
    }

}

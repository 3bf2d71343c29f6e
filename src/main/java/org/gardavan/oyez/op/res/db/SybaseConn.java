/*
 * Declares the Sybase connection resource operator. It has no inputs and emits its connection on
 * connOut. AbstractRdbConn supplies the behaviour, and the constructor only tags the connection
 * type.
 */
package org.gardavan.oyez.op.res.db;

import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "SybaseConn", type = "Input",
        version = "1.0", portrait = "",
        computionFramework = "oyez",
        replica = -1, inputPorts = {},
        outputPorts = @Port(name = "connOut", flowDataType = "/res/rdbconn/sybase", option = false),
        parameters = "", compoxes = {})
public class SybaseConn extends AbstractRdbConn {
    public SybaseConn(FlowNodeMetadata operatorMetadata, FlowNode parent,
                      EngineContext context) {
        super(operatorMetadata, parent, context);
        // Set after super() so this value replaces whatever the base constructor left. It must
        // equal the connOut port type and the connIn type that SybaseReader and SybaseWriter
        // accept.
        connType = "/res/rdbconn/sybase";
    }
}

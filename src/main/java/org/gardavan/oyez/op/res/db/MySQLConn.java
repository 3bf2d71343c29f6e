/*
 * Declares the MySQL connection source operator: it has no input ports and offers on connOut the
 * connection type that the MySQL reader, writer and cleaner here take on connIn.
 */
package org.gardavan.oyez.op.res.db;

import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "MySQLConn", type = "Input", version = "1.0", portrait = "",
        computionFramework = "oyez", replica = -1,
        inputPorts = {
        },
        outputPorts = @Port(name = "connOut", flowDataType = "/res/rdbconn/mysql",
                option = false),
        parameters = "", compoxes = {
})
public class MySQLConn extends AbstractRdbConn {

    public MySQLConn(FlowNodeMetadata operatorMetadata, FlowNode parent,
            EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        // This is assigned only after super returns, so code run by the superclass constructor
        // does not see this value; it matches the connOut port type.
        connType = "/res/rdbconn/mysql";
    }

}

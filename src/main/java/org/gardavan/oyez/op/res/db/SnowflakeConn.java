/*
 * Declares an input operator with no input ports that only produces a relational connection
 * resource on its connOut port. All connection handling is inherited from AbstractRdbConn; this
 * class only fixes the connection type string.
 */
package org.gardavan.oyez.op.res.db;

import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "SnowflakeConn", type = "Input", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = {}, outputPorts = {
        @Port(name = "connOut", flowDataType = "/res/rdbconn/snowFlake", option = false)}, parameters = "", compoxes = {})
public class SnowflakeConn extends AbstractRdbConn {

    public SnowflakeConn(FlowNodeMetadata operatorMetadata, FlowNode parent,
            EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        // Uses the same type string as the connOut port declared above, and is assigned after
        // super returns so it replaces any value set during construction.
        this.connType = "/res/rdbconn/snowFlake";
    }
}

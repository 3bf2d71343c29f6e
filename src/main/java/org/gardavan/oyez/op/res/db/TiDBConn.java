/*
 * Declares a connection source with no inputs and a single required connOut port. Its connection
 * type is the same tag that TiDBReader and TiDBWriter accept on connIn.
 */
package org.gardavan.oyez.op.res.db;

import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "TiDBConn", type = "Input", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1
        , inputPorts = {}, outputPorts = {
        @Port(name = "connOut", flowDataType = "/res/rdbconn/tidb", option = false)
}, parameters = "", compoxes = {}
)
public class TiDBConn extends AbstractRdbConn {

    public TiDBConn(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        // Assigned after super() returns, so this value replaces whatever the base class may have
        // set.
        this.connType = "/res/rdbconn/tidb";
    }
}

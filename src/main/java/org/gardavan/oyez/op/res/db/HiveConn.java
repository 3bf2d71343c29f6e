/*
 * Declares a Hive connection resource operator with no inputs and one required connOut port; it
 * adds only a connection type to its base class.
 */
package org.gardavan.oyez.op.res.db;

import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "HiveConn", type = "Input", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = {}, outputPorts = {
        @Port(name = "connOut", flowDataType = "/res/rdbconn/hive", option = false) }, parameters = "", compoxes = {})
public class HiveConn extends AbstractRdbConn {
    public HiveConn(FlowNodeMetadata operatorMetadata, FlowNode parent,
            EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        // This is the same type string that connOut declares and that the Hive reader and writer
        // accept on connIn.
        this.connType = "/res/rdbconn/hive";
    }
}

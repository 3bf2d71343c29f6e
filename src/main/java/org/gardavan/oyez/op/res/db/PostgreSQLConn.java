/*
 * Declares a connection-source operator with no inputs, whose connOut port carries the same flow
 * type that the PostgreSQL reader and writer accept on connIn.
 */
package org.gardavan.oyez.op.res.db;

import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "PostgreSQLConn", type = "Input", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = {}, outputPorts = {
        @Port(name = "connOut", flowDataType = "/res/rdbconn/postgreSql", option = false) }, parameters = "", compoxes = {})
public class PostgreSQLConn extends AbstractRdbConn {

    public PostgreSQLConn(FlowNodeMetadata operatorMetadata, FlowNode parent,
            EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        // Set after super() so that this type tag matches the declared connOut port.
        connType = "/res/rdbconn/postgreSql";
    }

}

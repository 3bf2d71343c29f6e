/*
 * Declares a MySQL action operator for the oyez framework whose behaviour all comes from
 * AbstractRdbDataCleaner; the class adds only its registration and a constructor that passes its
 * arguments through.
 */
package org.gardavan.oyez.op.actx.db;

import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.action.db.AbstractRdbDataCleaner;
import org.gardavan.sengee.annotation.OpDefiner;

/**
 * Accepts a MySQL connection on connIn and any data type on ctxIn, both with option set, and
 * declares no output ports and an empty parameters element.
 */
@OpDefiner(name = "MySQLDataCleaner", type = "Action", version = "1.0",
        computionFramework = "oyez",
        inputPorts = {
                @Port(name = "connIn", flowDataType = "/res/rdbconn/mysql",
                        option = true),
                @Port(name = "ctxIn", flowDataType = "/", option = true) },
        outputPorts = {
        },
        parameters = "<parameters></parameters>",
        compoxes = {
        })
public class MySQLDataCleaner extends AbstractRdbDataCleaner {
    public MySQLDataCleaner(FlowNodeMetadata operatorMetadata,
                            FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }
}

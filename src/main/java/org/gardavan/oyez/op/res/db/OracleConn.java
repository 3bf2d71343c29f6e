/*
 * Offers an Oracle database connection as a flow resource: the operator has no inputs and
 * publishes its connection on connOut, whose type matches the connIn port of OracleReader and
 * OracleWriter.
 */
package org.gardavan.oyez.op.res.db;

import java.sql.SQLException;

import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "OracleConn", type = "Input", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = {}, outputPorts = {
        @Port(name = "connOut", flowDataType = "/res/rdbconn/oracle", option = false) }, parameters = "", compoxes = {})
public class OracleConn extends AbstractRdbConn {

    public OracleConn(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        // Assigned after the superclass constructor returns, so it replaces any type that
        // constructor set.
        connType = "/res/rdbconn/oracle";
    }

    @Override
    protected String getDBName() throws SQLException {
        // The database name is the connection's current schema.
        return connection.getSchema();
    }
}

/*
 * Publishes a Neo4j connection as a resource row so that downstream operators can use it.
 * innerOperate builds a driver and session from the stored connection settings and writes one row
 * with the connection type, two name strings and the live session on connOut. The operator keeps
 * ownership of the driver and session and closes them in operatorDestroy before the superclass
 * cleanup runs.
 */
package org.gardavan.oyez.op.res.db;

import org.gardavan.brackets.db.BracketDBConnectionSettings;
import org.gardavan.brackets.util.DBConfigurationUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;
import org.neo4j.driver.AuthTokens;
import org.neo4j.driver.Driver;
import org.neo4j.driver.GraphDatabase;
import org.neo4j.driver.Session;

@OpDefiner(name = "Neo4JConn", type = "Input", version = "portraits.0", portrait = "", computionFramework = "oyez", replica = -1,
inputPorts = {}, outputPorts = {
        @Port(name = "connOut", flowDataType = "/res/rdbconn/neo4j", option = false) }, parameters = "", compoxes = {})
public class Neo4JConn extends AbstractRdbConn
{

    // Hold the most recently built driver and session; each buildSession call replaces both
    // references.
    protected Driver driver;
    protected Session session;

    public Neo4JConn(FlowNodeMetadata operatorMetadata, FlowNode parent,
            EngineContext engineContext)
    {
        super(operatorMetadata, parent, engineContext);
        // The resource type string serves as the key for the row metadata and as the row's first
        // cell.
        connType = "/res/rdbconn/neo4j";
    }

    /** {@inheritDoc} */
    @Override
    protected void innerOperate()
    {
        ColumnSetMetadata columnSetMetadata = ColumnSetMetadataLibrary
                .createResMetadata(connType);
        PlRowSet plRowSet = createRowSet(columnSetMetadata);
        // The row's cells must follow the column order of the resource metadata created from
        // connType.
        plRowSet.addRow(
                new Object[] { connType, "neo4j", "Neo4J", buildSession() });
        outputPort.write(plRowSet);
    }

    /** {@inheritDoc} */
    @Override
    protected void operatorDestroy()
    {
        // The session handed downstream stays open until the operator is destroyed.
        if (session != null)
        {
            session.close();
            session = null;
        }
        if (driver != null)
        {
            driver.close();
            driver = null;
        }
        super.operatorDestroy();
    }

    protected Session buildSession()
    {
        GroupParameter groupParameter = getConnectionParameters();
        BracketDBConnectionSettings connectionSettings = DBConfigurationUtils
                .readConnectionSettings(
                        (GroupParameter) groupParameter
                                .getParameter("connectionSettings"),
                        (AuthSettingsService) getEngineContext().lookupService(
                                AuthSettingsService.class));
        driver = GraphDatabase.driver(String.format("bolt://%s:%s",
                connectionSettings.getAddress(), connectionSettings.getPort()),
                AuthTokens.basic(connectionSettings.getAccountName(),
                        connectionSettings.getPassword()));
        // The session is kept in the field so that operatorDestroy can close the same object it
        // returns.
        session = driver.session();
        return session;
    }

}

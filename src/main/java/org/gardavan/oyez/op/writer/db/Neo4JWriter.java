/*
 * Writes incoming rows to a Neo4j graph by building Cypher text and running it on one shared
 * session. presetAttributes fills the connection settings, the distinct flag and the column
 * mappers, and initializeConnection builds its Bolt URL from those settings. insertData then
 * chooses a path for each row. With exactly three mappers, the row becomes a start node, an end
 * node and a relationship; with distinct set, existing nodes are matched and reused. With any
 * other count, each mapper creates one node.
 */
package org.gardavan.oyez.op.writer.db;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.TableParameter;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.gardavan.sengee.op.util.GdbUtils;
import org.gardavan.sengee.op.writer.db.GdbColumnMapper;
import org.gardavan.sengee.opa.SettingServiceParameter;
import org.gardavan.sengee.service.SettingsService;
import org.neo4j.driver.AuthTokens;
import org.neo4j.driver.Driver;
import org.neo4j.driver.GraphDatabase;
import org.neo4j.driver.Record;
import org.neo4j.driver.Result;
import org.neo4j.driver.Session;
import org.neo4j.driver.types.Node;

/**
 * Registers the class as an output operator with one optional input port, dataIn, and no output
 * ports.
 */
@OpDefiner(name = "Neo4JWriter", type = "Output", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = {
		@Port(name = "dataIn", flowDataType = "/", option = true) }, outputPorts = {}, parameters = "", compoxes = {}
)
public class Neo4JWriter extends AbstractGdbWriter
{
    // The mapper type values that the relationship writers compare with getType() to give each
    // column its role.
    public static final String COL_START_NODE = "StartNode";
    public static final String COL_END_NODE = "EndNode";
    public static final String COL_RELATIONSHIP = "Relationship";

    // Opened once in initializeConnection, used by every write, and closed in operatorDestroy.
    protected Driver driver;
    protected Session session;

    public Neo4JWriter(FlowNodeMetadata operatorMetadata,
            FlowNode parent, EngineContext engineContext)
    {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected synchronized void initializeConnection()
    {
        // A non-null session makes repeat calls do nothing, and synchronized stops two threads
        // from each opening a driver.
        if (session != null)
        {
            return;
        }
        driver = GraphDatabase.driver(String.format("bolt://%s:%s",
                connectionSettings.getAddress(), connectionSettings.getPort()),
                AuthTokens.basic(connectionSettings.getAccountName(),
                        connectionSettings.getPassword()));

        session = driver.session();        
    }

    @Override
    protected void insertData(Object[] row) throws SQLException
    {
        // Any row goes down the relationship path when exactly three mappers are configured. A
        // role whose type matches no mapper stays null and is formatted into the Cypher as "null".
        if(columnMappers.size()==3)
        {
            if(distinct)
                writeDistinctRelation(row);
            else
                writeRelation(row);
        }
        else
        {
            for (GdbColumnMapper columnMapper : columnMappers)
            {
                writeNode(columnMapper, row);
            }
        }
    }

    protected void writeNode(GdbColumnMapper columnMapper, Object[] row)
    {
        // calc returns an array whose element 1 is the label and element 2 is the property map.
        Object[] data = (Object[]) columnMapper.calc(row);
        Map<String, Object> map = (Map) data[2];
        List<String> values = new ArrayList<String>();
        for (Map.Entry<String, Object> entry : map.entrySet())
        {
            // Every value is written as a quoted string, so label Person with {age=3} gives CREATE
            // (n:Person {age:'3'}).
            String str = entry.getKey() + ":'" + escapeValue(entry.getValue())+"'";
            values.add(str);
        }
        String values1 = StringUtils.join(values, ",");
        String command = (String) data[1];
        String cypher = String.format("CREATE (n:%s {%s})", command, values1);
        session.run(cypher);
    }

    protected void writeRelation(Object[] row)
    {
        String startNode = null;
        String endNode = null;
        String relation = null;

        // If two mappers share a type, the later one overwrites the earlier value.
        for (GdbColumnMapper columnMapper : columnMappers)
        {
            if (columnMapper.getType().equals(COL_START_NODE))
            {
                startNode = buildCondition(columnMapper, row);
            }
            if (columnMapper.getType().equals(COL_END_NODE))
            {
                endNode = buildCondition(columnMapper, row);
            }
            if (columnMapper.getType().equals(COL_RELATIONSHIP))
            {
                relation = buildCondition(columnMapper, row);
            }
        }
        // Both nodes are always created anew, even when equal nodes exist. The relationship
        // fragment supplies the type and its properties, as in CREATE (a)-[:KNOWS
        // {since:'x'}]->(b).
        String cypher = String.format(
                "CREATE (a:%s) CREATE (b:%s) CREATE (a)-[:%s]->(b)", startNode,
                endNode, relation);
        session.run(cypher);
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter)
    {
        GroupParameter dataSourceParameter = (GroupParameter) parameters
                .checkAndGetParameter(
                        SengeeOperatorConstants.PARAM_SETTING_SERVICE);
        settingServiceParameter = new SettingServiceParameter(
                dataSourceParameter);
        settingsService = (SettingsService) getEngineContext()
                .lookupService(SettingsService.class);

        connectionSettings = readDBConnectionSettings();

        // Defaults to false when the parameter is absent.
        distinct = parameters.getParameterValueAsBoolean("distinct", false);

        TableParameter columnMappings = (TableParameter) parameters
                .getParameter("colMappings");
        // The mappers are read with this operator's alias; their count later decides between node
        // and relationship writes.
        columnMappers = GdbUtils.readColumnMappers(alias, columnMappings);
    }

    // Returns a fragment such as Person {name:'Ann'}; an empty property map gives Person {}.
    protected String buildCondition(GdbColumnMapper columnMapper, Object[] row)
    {
        Object[] data = (Object[]) columnMapper.calc(row);
        Map<String, Object> map = (Map) data[2];
        List<String> values = new ArrayList<String>();
        for (Map.Entry<String, Object> entry : map.entrySet())
        {
            String str = entry.getKey() + ":'" + escapeValue(entry.getValue())+"'";
            values.add(str);
        }
        String command = (String) data[1];
        String values1 = StringUtils.join(values, ",");
        return String.format("%s {%s}", command, values1);
    }
    
    protected void writeDistinctRelation(Object[] row)
    {
        String startId = null;
        String endId = null;
        String relation = null;

        // Node ids are resolved before the relationship is written, so the final MATCH can use
        // internal ids instead of properties.
        for (GdbColumnMapper columnMapper : columnMappers)
        {
            if (columnMapper.getType().equals(COL_START_NODE))
            {
                startId = writeAndGetNodeId(columnMapper, row);
            }
            if (columnMapper.getType().equals(COL_END_NODE))
            {
                endId = writeAndGetNodeId(columnMapper, row);
            }
            if (columnMapper.getType().equals(COL_RELATIONSHIP))
            {
                relation = buildCondition(columnMapper, row);
            }
        }
        String cypher = String.format(
                "MATCH (a),(b) WHERE ID(a) = %s AND ID(b) = %s CREATE (a)-[r:%s]->(b)",
                startId, endId, relation);
        session.run(cypher);
    }

    // Looks up a node by label and properties and creates it only when none matches. If several
    // match, only the first returned node's id is used.
    protected String writeAndGetNodeId(GdbColumnMapper columnMapper, Object[] row)
    {
        long id = 0;
        Object[] data = (Object[]) columnMapper.calc(row);
        Map<String, Object> map = (Map) data[2];
        List<String> values = new ArrayList<String>();
        for (Map.Entry<String,Object> entry : map.entrySet()) {
            String str = entry.getKey()+":\'"+escapeValue(entry.getValue())+"\'";
            values.add(str);
        }
        String command = (String) data[1];
        String values1 = StringUtils.join(values,",");
        String cypher = String.format("MATCH (n:%s {%s}) RETURN n", command, values1);
        Result result = session.run(cypher);
        id = getNodeId(result);
        // -1 is the not-found value from getNodeId; the CREATE ... RETURN n result then supplies
        // the new id.
        if (id == -1) {
            cypher = String.format("CREATE (n:%s {%s}) RETURN n", command, values1);
            result = session.run(cypher);
            id = getNodeId(result);
        }
        return String.valueOf(id);
    }

    // Reads the first record only, from column n, which every query passed here returns.
    protected long getNodeId(Result result) {
        if (result.hasNext()) {
            Record record = result.next();
            Node node = record.get("n").asNode();
            return node.id();
        }
        return -1;
    }

    // Escapes a value for use inside a single-quoted Cypher string literal
    protected String escapeValue(Object value)
    {
        // Backslashes are doubled before quotes are escaped so the added backslashes are not
        // doubled again; O'Brien becomes O\'Brien, and null becomes the text null.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }

    @Override
    protected void operatorDestroy()
    {
        // Either field can be null if the connection was never opened, so each is closed
        // separately.
        if (session != null)
        {
            session.close();
        }
        if (driver != null)
        {
            driver.close();
        }
    }

}

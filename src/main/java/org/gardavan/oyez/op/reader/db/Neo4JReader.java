/*
 * Runs one Cypher query against a Neo4j server over the Bolt protocol and emits the result as a
 * table on its single output port. presetAttributes reads the query text, the settings service
 * reference and the context-variable mappings. operatorInitialize then fetches connection settings
 * through the settings service and opens one driver and session, which are reused until
 * operatorDestroy closes both. innerOperate derives the column metadata from the query once, turns
 * node and relationship values into maps, writes the rows if there are any and reports the read.
 * The reported flag limits reporting to once and ends readiness when no context input drives the
 * operator.
 */
package org.gardavan.oyez.op.reader.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.gardavan.base.lang.Pair;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.base.types.StructType;
import org.gardavan.base.types.TypeField;
import org.gardavan.brackets.db.BracketDBConnectionSettings;
import org.gardavan.brackets.util.DBConfigurationUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.cypher.metadata.CypherColumnType;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.oyez.op.BaseReaderOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.port.OyezInputPort;
import org.gardavan.oyez.port.OyezOutputPort;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.io.IOType;
import org.gardavan.sengee.io.MediaType;
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.gardavan.sengee.op.reader.db.AbstractDBReaderDescriptor;
import org.gardavan.sengee.op.util.DefaultGdbSchema;
import org.gardavan.sengee.op.util.GdbSchemable;
import org.gardavan.sengee.op.util.GdbUtils;
import org.gardavan.sengee.opa.SettingServiceParameter;
import org.gardavan.sengee.service.SettingsService;
import org.gardavan.sengee.util.OpParameterHelper;
import org.neo4j.driver.AuthTokens;
import org.neo4j.driver.Driver;
import org.neo4j.driver.GraphDatabase;
import org.neo4j.driver.Record;
import org.neo4j.driver.Result;
import org.neo4j.driver.Session;
import org.neo4j.driver.Value;
import org.neo4j.driver.types.Node;
import org.neo4j.driver.types.Relationship;

@OpDefiner(name = "Neo4JReader", type = "Input", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = {
    @Port(name = "ctxIn", flowDataType = "/", option = true) }, outputPorts = {
        @Port(name = "dataOut", flowDataType = "/", option = false) }, parameters = "<parameters></parameters>", compoxes = {})
public class Neo4JReader extends BaseReaderOperator
{
    protected OyezInputPort ctxIn;
    protected SettingServiceParameter settingServiceParameter;
    // Cypher query text, run unchanged by innerOperate and also parsed to derive the output
    // columns.
    protected String dsl;
    protected SettingsService settingsService;
    protected AuthSettingsService authSettingsService;
    // Set by the first reportIOAction call; it then blocks later reports and, when readiness does
    // not follow ctxIn, makes isReady return false.
    protected boolean reported = false;
    // Filled from the parameters in presetAttributes; a non-empty map together with a connected
    // ctxIn makes readiness follow ctxIn.
    protected Map<String, Pair<String, String>> contextVariableMap = new HashMap<>();
    // Copied from the connection settings in operatorInitialize and passed as the source type in
    // the IO report.
    protected String dbType;
    // Owned by this operator: created in operatorInitialize, closed and cleared in
    // operatorDestroy.
    protected Driver driver;
    protected Session session;
    // Computed on the first innerOperate from dsl and the schema map, then reused by every later
    // run.
    ColumnSetMetadata columnSetMetadata;

    public Neo4JReader(FlowNodeMetadata operatorMetadata, FlowNode parent,
            EngineContext engineContext)
    {
        super(operatorMetadata, parent, engineContext);
        // Called from the constructor, so a node wired with the wrong port count fails when it is
        // built, before any parameter is read.
        checkPorts();
    }

    protected void checkPorts()
    {
        // 1.check input ports
        if (inputPorts.size() != 1) {
            throw new IllegalArgumentException(
                    String.format("Operator '%s' should has 1 input port!", alias));
        }
        ctxIn = (OyezInputPort) inputPorts.iterator().next();
        // 2.check output ports
        if (outputPorts.size() != 1) {
            throw new IllegalArgumentException(String
                    .format("Operator '%s' should has only 1 output port!", alias));
        }
        outputPort = (OyezOutputPort) outputPorts.iterator().next();
    }

    /** {@inheritDoc} */
    @Override
    protected void presetAttributes(GroupParameter groupParameter)
    {
        // The setting-service group is wrapped so that getConnectionParameters can later fetch the
        // stored settings by its service id.
        GroupParameter dataSourceParameter = (GroupParameter) parameters
                .checkAndGetParameter(
                        SengeeOperatorConstants.PARAM_SETTING_SERVICE);
        settingServiceParameter = new SettingServiceParameter(
                dataSourceParameter);
        settingsService = (SettingsService) getEngineContext()
                .lookupService(SettingsService.class);
        authSettingsService = (AuthSettingsService) getEngineContext()
                .lookupService(AuthSettingsService.class);
        dsl = parameters.getParameterValue("dsl", "");
        contextVariableMap = AbstractDBReaderDescriptor
                .readCtxVarMappings(parameters);
    }

    /** {@inheritDoc} */
    @Override
    protected void buildFeatureStates()
    {

    }

    /** {@inheritDoc} */
    @Override
    protected void operatorInitialize()
    {
        // Keeps initialization idempotent: while a session exists the open connection is reused
        // rather than opened again.
        if (session != null) {
            return;
        }
        GroupParameter groupParameter = getConnectionParameters();
        BracketDBConnectionSettings connectionSettings = DBConfigurationUtils
                .readConnectionSettings(
                        (GroupParameter) groupParameter
                                .getParameter("connectionSettings"),
                        (AuthSettingsService) getEngineContext().lookupService(
                                AuthSettingsService.class));
        dbType = connectionSettings.getDbType();
        driver = GraphDatabase.driver(String.format("bolt://%s:%s",
                connectionSettings.getAddress(), connectionSettings.getPort()),
                AuthTokens.basic(connectionSettings.getAccountName(),
                        connectionSettings.getPassword()));
        session = driver.session();
    }

    /** {@inheritDoc} */
    @Override
    protected void operatorDestroy()
    {
        // The session comes from the driver, so it is closed first; clearing both fields lets a
        // later operatorInitialize connect again instead of returning early.
        if (session != null) {
            session.close();
            session = null;
        }
        if (driver != null) {
            driver.close();
            driver = null;
        }
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isReady()
    {
        // When context input is connected and mappings exist, the operator waits on ctxIn;
        // otherwise it is ready only until the first report, which limits it to one run.
        if (ctxIn.hasFromConnections() && contextVariableMap.size() > 0) {
            return ctxIn.isReady();
        }
        return !reported;
    }

    /** {@inheritDoc} */
    @Override
    protected void innerOperate()
    {
        if (columnSetMetadata == null) {
            columnSetMetadata = GdbUtils.extractColumnSetMetadata(dsl,
                    getSchemaMap(), getSchemable());
        }
        PlRowSet plRowSet = new GeneralPlRowSet("/", columnSetMetadata);
        List<ColumnMetadata> columns = columnSetMetadata.getColumns();
        // The query runs in the shared session, and records are pulled one at a time through
        // hasNext and next.
        Result result = this.session.run(dsl);
        while (result.hasNext()) {
            Object[] row = new Object[columns.size()];
            Record record = result.next();
            for (int i = 0; i < columns.size(); i++) {
                ColumnMetadata column = columns.get(i);
                // Each value is fetched by column name, so the column names from the metadata must
                // match the query's return names; the declared type name decides how the value is
                // converted.
                String type = column.getType().getDeclarationName();
                Value value = record.get(column.getName());
                if (CypherColumnType.NODE.name().equals(type)) {
                    Node node = value.asNode();
                    Map<String, Object> map = new HashMap<>();
                    // These keys match the NODE fields built in getSchemaMap and getSchemable: id,
                    // labels and properties.
                    map.put("id", node.id());
                    map.put("labels", node.labels());
                    map.put("properties", node.asMap());
                    row[i] = map;
                } else if (CypherColumnType.RELATION.name().equals(type)) {
                    Relationship relationship = value.asRelationship();
                    Map<String, Object> map = new HashMap<>();
                    // Relationships become maps with both endpoint ids, the relationship type and
                    // its properties, in the same order as the RELATION schema fields.
                    map.put("startNodeId", relationship.startNodeId());
                    map.put("endNodeId", relationship.endNodeId());
                    map.put("type", relationship.type());
                    map.put("properties", relationship.asMap());
                    row[i] = map;
                } else {
                    // Any other column type is stored as the driver's plain Java conversion of the
                    // value.
                    row[i] = value.asObject();
                }
            }
            plRowSet.addRow(row);
        }

        // An empty result writes nothing to the port, but it is still reported below with a row
        // count of zero.
        if (plRowSet.getRowsCount() > 0) {
            outputPort.write(plRowSet);
        }

        reportIOAction(columnSetMetadata, plRowSet.getRowsCount());
    }

    /** {@inheritDoc} */
    @Override
    protected void reportIOAction(ColumnSetMetadata columnSetMetadata,
            int rows)
    {
        // Only the first call reports, so repeated runs record one IO action that carries the
        // first run's row count.
        if (reported) {
            return;
        }
        reported = true;
        // Reported as a table input named neo4j, using the source type read from the connection
        // settings.
        super.reportIOAction(null, IOType.INPUT, MediaType.TABLE, dbType,
                "neo4j", columnSetMetadata, rows, -1L);
    }

    protected GroupParameter getConnectionParameters()
    {
        // Stored settings are looked up by the configured service id; tab parameters are stripped
        // from the group before the caller reads its connectionSettings child.
        GroupParameter groupParameter = settingsService
                .getSettings(settingServiceParameter.getServiceId());
        OpParameterHelper.stripOffTabParameter(groupParameter);
        return groupParameter;
    }

    protected GdbSchemable getSchemable()
    {
        // For each Cypher column type, returns the flat list of columns it expands to: three for a
        // node, four for a relation and an empty list for any other type. Only the relation
        // endpoint ids get an explicit LONG type.
        GdbSchemable gdbSchemable = (cypherColumnType, relationLabels) -> {
            List<ColumnMetadata> columnMetadata = new ArrayList<>();
            if (cypherColumnType == CypherColumnType.NODE) {
                columnMetadata
                        .add(DefaultGdbSchema.createColumnMetadata("id"));
                columnMetadata
                        .add(DefaultGdbSchema.createColumnMetadata("labels"));
                columnMetadata.add(
                        DefaultGdbSchema.createColumnMetadata("properties"));
            } else if (cypherColumnType == CypherColumnType.RELATION) {
                columnMetadata.add(DefaultGdbSchema
                        .createColumnMetadata("startNodeId", DataTypeUtils.LONG_TYPE));
                columnMetadata.add(DefaultGdbSchema
                        .createColumnMetadata("endNodeId", DataTypeUtils.LONG_TYPE));
                columnMetadata
                        .add(DefaultGdbSchema.createColumnMetadata("type"));
                columnMetadata.add(
                        DefaultGdbSchema.createColumnMetadata("properties"));
            }
            return columnMetadata;
        };
        return gdbSchemable;
    }

    protected Map<CypherColumnType, StructType> getSchemaMap()
    {
        Map<CypherColumnType, StructType> cypherSchemaMap = new HashMap<>();
        // Node struct: id is typed STRING here, while the relation endpoint ids below are typed
        // LONG.
        TypeField[] typeFields = new TypeField[] {
                new TypeField("id", DataTypeUtils.STRING_TYPE),
                new TypeField("labels", DataTypeUtils.STRING_ARRAY_TYPE),
                new TypeField("properties", DataTypeUtils.DEFAULT_MAP_TYPE) };
        cypherSchemaMap.put(CypherColumnType.NODE,
                DefaultGdbSchema.buildNodeStructType(typeFields));
        // The array is reassigned to the relation fields after the node struct has been built, so
        // the node entry is not affected.
        typeFields = new TypeField[] {
                new TypeField("startNodeId", DataTypeUtils.LONG_TYPE),
                new TypeField("endNodeId", DataTypeUtils.LONG_TYPE),
                new TypeField("type", DataTypeUtils.STRING_TYPE),
                new TypeField("properties", DataTypeUtils.DEFAULT_MAP_TYPE) };
        cypherSchemaMap.put(CypherColumnType.RELATION,
                DefaultGdbSchema.buildRelationStructType(typeFields));
        return cypherSchemaMap;
    }
}

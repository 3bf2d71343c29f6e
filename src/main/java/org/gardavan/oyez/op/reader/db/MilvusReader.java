/*
 * Reads rows from one Milvus collection by running a query statement and writes them to the single
 * output port in batches. presetAttributes reads the statement, its context variable mappings and
 * the database name, and takes the collection name from the first table in the statement.
 * operatorInitialize connects, builds a querier and loads that collection, and operatorDestroy
 * releases the collection and closes the client. When context variables are mapped, each row
 * arriving on ctxIn fills the variables in the statement and runs one query. The IO action is
 * reported once, and that report also ends readiness when no context input drives the operator.
 */
package org.gardavan.oyez.op.reader.db;

import io.milvus.client.MilvusServiceClient;
import io.milvus.param.ConnectParam;
import io.milvus.param.R;
import io.milvus.param.RpcStatus;
import io.milvus.param.collection.LoadCollectionParam;
import io.milvus.param.collection.ReleaseCollectionParam;

import java.io.Serializable;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.base.lang.Pair;
import org.gardavan.base.types.DataType;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.brackets.db.BracketDBConnectionSettings;
import org.gardavan.brackets.util.DBConfigurationUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.datax.util.sd.ColumnSetMetadataUtils;
import org.gardavan.datax.util.sd.MoqlHelper;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.moql.MoqlException;
import org.gardavan.moql.RecordSet;
import org.gardavan.moql.querier.milvus.MilvusQuerier;
import org.gardavan.oyez.op.BaseReaderOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.port.OyezInputPort;
import org.gardavan.oyez.port.OyezOutputPort;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.io.IOType;
import org.gardavan.sengee.io.MediaType;
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.gardavan.sengee.op.reader.db.AbstractDBReaderDescriptor;
import org.gardavan.sengee.op.reader.db.MilvusReaderDescriptor;
import org.gardavan.sengee.op.util.OperatorsI18nMessageResource;
import org.gardavan.sengee.opa.SettingServiceParameter;
import org.gardavan.sengee.service.SettingsService;
import org.gardavan.sengee.util.OpParameterHelper;
import org.gardavan.sengee.variable.VariableUtils;

/**
 * The class is the reader operator of Milvus.
 */
@OpDefiner(name = "MilvusReader", type = "Input", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = {
        @Port(name = "ctxIn", flowDataType = "/", option = true), }, outputPorts = {
        @Port(name = "dataOut", flowDataType = "/", option = false), }, parameters = "<parameters></parameters>", compoxes = {})
public class MilvusReader extends BaseReaderOperator {
    // The single input port, which carries rows whose values fill the context variables in the
    // statement.
    protected OyezInputPort ctxIn;
    protected SettingServiceParameter settingServiceParameter;
    protected String sql;
    protected SettingsService settingsService;
    protected AuthSettingsService authSettingsService;
    // Keys are the context variable names; only the keys are used when filling values from a
    // context row.
    protected Map<String, Pair<String, String>> contextVariableMap = new HashMap<String, Pair<String, String>>();
    protected MilvusServiceClient milvusClient;
    protected MilvusQuerier milvusQuerier;
    protected String dbType;
    protected String dbName;
    protected String collectionName;
    // Set by the first reportIOAction call; isReady then returns false when no context input is
    // driving the operator.
    protected boolean reported = false;

    public MilvusReader(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        checkPorts();
    }

    // Called from the constructor, so a node with other than one input and one output port fails
    // at construction.
    protected void checkPorts() {
        if (inputPorts.size() != 1) {
            throw new IllegalArgumentException(
                    String.format("Operator '%s' should has 1 input port!", alias));
        }
        ctxIn = (OyezInputPort) inputPorts.iterator().next();

        if (outputPorts.size() != 1) {
            throw new IllegalArgumentException(
                    String.format("Operator '%s' should has only 1 output port!", alias));
        }
        outputPort = (OyezOutputPort) outputPorts.iterator().next();
    }

    @Override
    protected boolean isReady() {
        // With a connected context port and mapped variables, readiness follows that port;
        // otherwise the operator is ready until it has reported once.
        if (ctxIn.hasFromConnections() && (contextVariableMap.size() > 0)) {
            return ctxIn.isReady();
        }

        return !reported;
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        GroupParameter dataSourceParameter = parameters.checkAndGetParameter(
                SengeeOperatorConstants.PARAM_SETTING_SERVICE);
        settingServiceParameter = new SettingServiceParameter(dataSourceParameter);
        settingsService = (SettingsService) getEngineContext().lookupService(SettingsService.class);
        authSettingsService = (AuthSettingsService) getEngineContext().lookupService(AuthSettingsService.class);

        sql = parameters.getParameterValue("sql", "");
        contextVariableMap =
                AbstractDBReaderDescriptor.readCtxVarMappings(parameters);
        dbName = parameters.getParameterValue("catalogName", "");
        try {
            // The collection used for loading, releasing and reporting is the first table the
            // statement names.
            this.collectionName = (String) MoqlHelper.extractTables(sql)
                    .iterator()
                    .next();
        } catch (MoqlException e) {
            throw new OperationRuntimeException(e);
        }
    }

    @Override
    protected void buildFeatureStates() {
    }

    @Override
    protected void operatorInitialize() {
        // A client that already exists means initialization already happened, so repeated calls do
        // nothing.
        if (milvusClient != null) {
            return ;
        }
        //initializing Milvus querier
        initializeClient();
        milvusQuerier = new MilvusQuerier(milvusClient);

        // Queries need the collection loaded; a load failure stops initialization with
        // OperationRuntimeException.
        R<RpcStatus> rpcStatusR = milvusClient.loadCollection(
                LoadCollectionParam.newBuilder()
                        .withDatabaseName(dbName)
                        .withCollectionName(collectionName)
                        .build());
        if (rpcStatusR.getException() != null) {
            throw new OperationRuntimeException(rpcStatusR.getException());
        }

    }

    private void initializeClient() {
        GroupParameter groupParameter = getConnectionParameters();
        BracketDBConnectionSettings connectionSettings = DBConfigurationUtils.readConnectionSettings(
                groupParameter.getParameter("connectionSettings"), (AuthSettingsService) getEngineContext().lookupService(AuthSettingsService.class));
        if (StringUtils.isEmpty(connectionSettings.getAccountName())) {
            milvusClient = new MilvusServiceClient(
                    ConnectParam.newBuilder()
                            .withHost(connectionSettings.getAddress())
                            .withPort(connectionSettings.getPort())
                            .build());
        } else {
            milvusClient = new MilvusServiceClient(
                    ConnectParam.newBuilder()
                            .withHost(connectionSettings.getAddress())
                            .withPort(connectionSettings.getPort())
                            .withAuthorization(connectionSettings.getAccountName(),
                                    connectionSettings.getPassword())
                            .build());
        }
        // Stored for the IO report.
        dbType = connectionSettings.getDbType();
    }

    @Override
    protected void operatorDestroy() {
        if (milvusClient == null) {
            return;
        }
        // The collection is released first, and the finally block closes the client even if
        // releasing throws.
        try {
            milvusClient.releaseCollection(
                    ReleaseCollectionParam.newBuilder()
                            .withDatabaseName(dbName)
                            .withCollectionName(collectionName)
                            .build());
        } finally {
            if (milvusClient != null) {
                milvusClient.close();
                milvusClient = null;
            }
        }
    }

    protected void innerOperate() {
        // Without variable mappings the statement runs once as written; otherwise it runs once per
        // context row, each with its own variable values.
        if (contextVariableMap.size() == 0) {
            innerOperate(this.sql);
        } else {
            PlRowSet rowSet = ctxIn.read();
            for (Map<String, Object> row : rowSet.getRowsAsMaps()) {
                String sql = VariableUtils.replaceContextVariables(
                        this.sql, packContextMap(row));
                innerOperate(sql);
            }
        }
    }

    protected void innerOperate(String sql) {
        try {
            RecordSet recordSet = milvusQuerier.query(sql);
            // Column metadata is derived from the statement without loading the collection again.
            ColumnSetMetadata columnSetMetadata = MilvusReaderDescriptor.getSqlColumnSetMetadataWithoutLoad(milvusClient, dbName, sql);
            DataType[] dataTypes = ColumnSetMetadataUtils.extractDataTypes(columnSetMetadata);

            PlRowSet rowSet = createRowSet(columnSetMetadata);
            List<Object[]> records = recordSet.getRecords();
            int c = 0;
            for (Object[] record : records) {
                Serializable[] data = new Serializable[record.length];
                for (int i = 0; i < record.length; i++) {
                    // List values, such as vectors, are converted to the column's declared data
                    // type; other values are passed through as they are.
                    if (record[i] instanceof List) {
                        data[i] = (Serializable) DataTypeUtils.convertTo(record[i], dataTypes[i], null);
                    } else {
                        data[i] = (Serializable) record[i];
                    }
                }
                rowSet.addRow(data);
                ++c;
                // Rows go out in batches of the engine's batch size; e.g. with size 1000 and 2500
                // records, two full batches are written here and 500 rows remain.
                if (c == getEngineContext().getRowBatchSize()) {
                    outputPort.write(rowSet);
                    rowSet = createRowSet(columnSetMetadata);
                    c = 0;
                }
            }

            // Writes the final partial batch; nothing is written when the record count is an exact
            // multiple of the batch size or is zero.
            if (rowSet.getRowsCount() > 0) {
                outputPort.write(rowSet);
            }
            // Because reportIOAction reports once, only the first query's metadata and record
            // count are reported when several context rows are processed.
            reportIOAction(columnSetMetadata, recordSet.getRecordsCount());
        } catch (Exception e) {
            // Any failure, including conversion errors, is wrapped with a message carrying the
            // alias and operator id.
            throw new OperationRuntimeException(
                    OperatorsI18nMessageResource.format("01001000.msg", alias,
                            getId()), e);
        }
    }

    // Looks up each mapped variable name as a column of the row; a name missing from the row maps
    // to null.
    protected Map<String, Object> packContextMap(Map<String, Object> row) {
        Map<String, Object> contextMap = new HashMap<String, Object>();
        for (Map.Entry<String, Pair<String, String>> entry : contextVariableMap.entrySet()) {
            contextMap.put(entry.getKey(), row.get(entry.getKey()));
        }

        return contextMap;
    }

    // Collects table names column by column and stops at the first column whose table name is
    // empty, so later columns are not examined.
    protected Set<String> getAllRelatedTables(ResultSetMetaData resultSetMetadata) throws SQLException {
        Set<String> tables = new HashSet<String>();
        for (int i = 0; i < resultSetMetadata.getColumnCount(); ++i) {
            // JDBC column indexes are 1-based
            String table = resultSetMetadata.getTableName(i + 1);
            if (StringUtils.isEmpty(table)) {
                break;
            }
            tables.add(table);
        }

        return tables;
    }

    // Reports the input once per operator instance; later calls return without reporting.
    protected void reportIOAction(ColumnSetMetadata columnSetMetadata, int rows) {
        if (reported) {
            return;
        }
        reported = true;
        super.reportIOAction((String) null, IOType.INPUT, MediaType.TABLE, dbType,
                String.format("%s/%s", dbName, collectionName), columnSetMetadata, rows, -1L);
    }

    // Strips the tab parameter from the settings group before initializeClient reads the
    // connection settings from it.
    protected GroupParameter getConnectionParameters() {
        GroupParameter groupParameter = this.settingsService.getSettings(
                settingServiceParameter.getServiceId());
        OpParameterHelper.stripOffTabParameter(groupParameter);
        return groupParameter;
    }
}

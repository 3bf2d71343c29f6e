/*
 * Runs a SQL-like query against a vector database collection and streams the result rows to its
 * single output port in batches. presetAttributes reads the query text, the context-variable
 * mappings and the setting-service reference; operatorInitialize builds the client and a
 * TcVectorQuerier once. When mappings exist, innerOperate runs the query once per context row read
 * from ctxIn, with variables substituted; otherwise it runs it once. Result columns are kept only
 * if the collection schema describes them, and vectors are narrowed to floats. Only the first
 * query's row count is reported.
 */
package org.gardavan.oyez.op.res.db;

import com.tencent.tcvectordb.client.VectorDBClient;
import com.tencent.tcvectordb.model.param.database.ConnectParam;
import com.tencent.tcvectordb.model.param.enums.ReadConsistencyEnum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.base.lang.Pair;
import org.gardavan.base.types.DataType;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.brackets.db.BracketDBConnectionSettings;
import org.gardavan.brackets.util.DBConfigurationUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.datax.util.sd.ColumnSetMetadataUtils;
import org.gardavan.datax.util.sd.MoqlHelper;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.moql.ColumnDefinition;
import org.gardavan.moql.MoqlException;
import org.gardavan.moql.RecordSet;
import org.gardavan.moql.RecordSetDefinition;
import org.gardavan.moql.querier.tcvector.TcVectorQuerier;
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
import org.gardavan.sengee.op.reader.db.VectorDBReaderDescriptor;
import org.gardavan.sengee.op.util.OperatorsI18nMessageResource;
import org.gardavan.sengee.opa.SettingServiceParameter;
import org.gardavan.sengee.service.SettingsService;
import org.gardavan.sengee.util.OpParameterHelper;
import org.gardavan.sengee.variable.VariableUtils;

/**
 * Input operator with an optional ctxIn port for context rows and a required dataOut port.
 */
@OpDefiner(name = "VectorDBReader", type = "Input", version = "1.0",
        portrait = "", computionFramework = "oyez", replica = -1,
        inputPorts = {
                @Port(name = "ctxIn", flowDataType = "/", option = true)},
        outputPorts = {@Port(name = "dataOut", flowDataType = "/",
                option = false)},
        parameters = "<parameters></parameters>", compoxes = {})
public class VectorDBReader extends BaseReaderOperator {

    protected OyezInputPort ctxIn;

    protected SettingServiceParameter settingServiceParameter;
    protected String sql;
    protected SettingsService settingsService;
    protected AuthSettingsService authSettingsService;
    // Keyed by context variable name; only the keys are used, in packContextMap.
    protected Map<String, Pair<String, String>> contextVariableMap

            = new HashMap<>();
    protected VectorDBClient vectorDBClient;
    protected TcVectorQuerier vectorQuerier;
    protected String dbType;
    protected String dbName;
    protected String tableName;
    // Set by the first reportIOAction call; it suppresses later reports and makes isReady false
    // when no context input drives the operator.
    protected boolean reported = false;

    public VectorDBReader(FlowNodeMetadata operatorMetadata,
                          FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        // Ports are checked at construction, so a wrong port count fails before any parameters are
        // read.
        checkPorts();
    }

    protected void checkPorts() {
        if (inputPorts.size() != 1) {
            throw new IllegalArgumentException(String.format(
                    "Operator '%s' should has 1 input port!", alias));
        }
        ctxIn = (OyezInputPort) inputPorts.iterator().next();

        if (outputPorts.size() != 1) {
            throw new IllegalArgumentException(String.format(
                    "Operator '%s' should has only 1 output port!", alias));
        }
        outputPort = (OyezOutputPort) outputPorts.iterator().next();
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        GroupParameter dataSourceParameter = (GroupParameter) parameters
                .checkAndGetParameter(SengeeOperatorConstants.PARAM_SETTING_SERVICE);
        settingServiceParameter = new SettingServiceParameter(
                dataSourceParameter);
        settingsService = getEngineContext()
                .lookupService(SettingsService.class);
        authSettingsService = getEngineContext()
                .lookupService(AuthSettingsService.class);

        this.sql = parameters.getParameterValue("sql", StringUtils.EMPTY);
        contextVariableMap = AbstractDBReaderDescriptor.readCtxVarMappings(parameters);

        try {
            // Takes the first table named in the SQL; innerOperate later overwrites tableName with
            // each query's collection part. A MoQL parse error is wrapped as an
            // OperationRuntimeException.
            tableName = MoqlHelper.extractTables(sql).iterator().next();
        } catch (MoqlException e) {
            throw new OperationRuntimeException(e);
        }
    }

    @Override
    protected void buildFeatureStates() {
    }

    @Override
    protected void operatorInitialize() {
        // Returns early on repeated calls, so the client and querier are created only once.
        if (vectorQuerier != null) {
            return;
        }
        initializeClient();
        vectorQuerier = new TcVectorQuerier(vectorDBClient);
    }

    // Synchronized with an early return, so at most one client is built per instance.
    protected synchronized void initializeClient() {
        if (vectorDBClient != null) {
            return;
        }
        GroupParameter groupParameter = getConnectionParameters();
        BracketDBConnectionSettings connectionSettings = DBConfigurationUtils
                .readConnectionSettings(((GroupParameter) groupParameter
                                .getParameter("connectionSettings")),
                        getEngineContext().lookupService(AuthSettingsService.class));

        dbType = connectionSettings.getDbType();
        String url = connectionSettings.getUrl();
        String key = connectionSettings.getPassword();
        ConnectParam connectParam = ConnectParam.newBuilder().withUrl(url)
                .withUsername(connectionSettings.getAccountName())
                .withKey(key)
                .withTimeout(30).build();
        // The password is passed as the key, with a timeout of 30 and eventual read consistency.
        this.vectorDBClient = new VectorDBClient(connectParam, ReadConsistencyEnum.EVENTUAL_CONSISTENCY);
    }

    @Override
    protected boolean isReady() {
        // With a connected ctxIn and at least one mapping, readiness follows the context input;
        // otherwise the operator is ready only until its first report, so it runs a single query.
        if (ctxIn.hasFromConnections() && contextVariableMap.size() > 0) {
            return ctxIn.isReady();
        }
        return !reported;
    }

    @Override
    protected void operatorDestroy() {
        // Only drops this reference; the querier was given the same client and keeps its own
        // reference.
        if (vectorDBClient != null) {
            vectorDBClient = null;
        }
    }

    protected void innerOperate() {
        // With mappings, each context row yields its own SQL, so three context rows run three
        // queries and all their rows go to the output port.
        if (contextVariableMap.size() == 0) {
            innerOperate(this.sql);
        } else {
            PlRowSet rowSet = ctxIn.read();
            for (Map<String, Object> row : rowSet.getRowsAsMaps()) {
                String sql = VariableUtils.replaceContextVariables(this.sql,
                        packContextMap(row));
                innerOperate(sql);
            }
        }
    }

    protected void innerOperate(String sql) {
        try {
            // The name must be qualified as database.collection: names[0] is the database and
            // names[1] the collection. A name without a dot makes names[1] throw, and the catch
            // below wraps that.
            String collectionName = MoqlHelper.extractTables(sql).iterator().next();
            String[] names = StringUtils.split(collectionName, ".");
            RecordSet recordSet = vectorQuerier.query(sql);
            dbName = names[0];
            tableName = names[1];

            // Output metadata keeps, in query column order, only the result columns found in the
            // collection schema; unknown columns are left out.
            GeneralColumnSetMetadata metadata = new GeneralColumnSetMetadata(collectionName);
            ColumnSetMetadata temp = VectorDBReaderDescriptor.getCollectionColumnSetMetadata(vectorDBClient, names[0], names[1]);

            RecordSetDefinition recordSetDefinition = recordSet.getRecordSetDefinition();
            List<ColumnDefinition> columnDefinitions = recordSetDefinition.getColumns();
            for (ColumnDefinition columnDefinition : columnDefinitions) {
                ColumnMetadata columnMetadata = temp.getColumn(columnDefinition.getName());
                if (columnMetadata != null) {
                    metadata.addColumn(columnMetadata);
                }
            }

            DataType[] dataTypes = ColumnSetMetadataUtils
                    .extractDataTypes(metadata);
            PlRowSet rowSet = createRowSet(metadata);

            List<Object[]> records = recordSet.getRecords();
            int c = 0;
            for (Object[] record : records) {
                Serializable[] data = new Serializable[record.length];
                for (int i = 0; i < record.length; ++i) {
                    // List values are vectors returned as doubles; they are narrowed to floats,
                    // then converted to the column's data type, while other values pass through
                    // unchanged.
                    if (record[i] instanceof List) {
                        List<Double> dataRow = (List<Double>) record[i];
                        data[i] = (Serializable) DataTypeUtils
                                .convertTo(convertToFloatList(dataRow), dataTypes[i], null);
                    } else {
                        data[i] = (Serializable) record[i];
                    }
                }
                rowSet.addRow(data);
                ++c;
                // Flushes a full batch and starts a new row set; with a batch size of 1000 and
                // 2500 records, two sets are written here and the remaining 500 below.
                if (c == getEngineContext().getRowBatchSize()) {
                    outputPort.write(rowSet);
                    rowSet = createRowSet(metadata);
                    c = 0;
                }
            }

            // Skips an empty trailing set, so 2000 records at batch size 1000 give exactly two
            // writes.
            if (rowSet.getRowsCount() > 0) {
                outputPort.write(rowSet);
            }
            // Only the first query's metadata and count are reported, since later calls return
            // early.
            reportIOAction(metadata, recordSet.getRecordsCount());
        } catch (Exception e) {
            throw new OperationRuntimeException(
                    OperatorsI18nMessageResource.format("01001000.msg", alias,
                            new Object[]{getId()}), e);
        }
    }

    // Narrows each element with floatValue; a null element throws a NullPointerException.
    private static List<Float> convertToFloatList(List<Double> doubleList) {
        List<Float> floatList = new ArrayList<>();
        for (Double num : doubleList) {
            floatList.add(num.floatValue());
        }
        return floatList;
    }

    // Reports at most once per instance, naming dbName/tableName as the target and the
    // connection's dbType.
    protected void reportIOAction(ColumnSetMetadata columnSetMetadata,
                                  int rowsCount) {
        if (reported) {
            return;
        }
        reported = true;
        super.reportIOAction(null, IOType.INPUT, MediaType.TABLE,
                dbType, String.format("%s/%s", dbName, tableName),
                columnSetMetadata, rowsCount, -1);
    }

    // Takes each mapped variable's value from the row column of the same name; a column missing
    // from the row maps to null.
    protected Map<String, Object> packContextMap(Map<String, Object> row) {
        Map<String, Object> contextMap = new HashMap<>();
        for (Map.Entry<String, Pair<String, String>> entry : contextVariableMap
                .entrySet()) {
            contextMap.put(entry.getKey(), row.get(entry.getKey()));
        }
        return contextMap;
    }

    // Fetches the stored settings for the configured service id and removes tab parameters with
    // stripOffTabParameter before connectionSettings is read.
    protected GroupParameter getConnectionParameters() {
        GroupParameter groupParameter = settingsService
                .getSettings(settingServiceParameter.getServiceId());
        OpParameterHelper.stripOffTabParameter(groupParameter);
        return groupParameter;
    }
}

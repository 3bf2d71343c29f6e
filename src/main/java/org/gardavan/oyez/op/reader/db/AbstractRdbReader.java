/*
 * Runs a configured SQL query as a flow reader and streams the result rows to its single output
 * port, in batches of the engine's row batch size. The connection comes either from the connIn
 * port, whose first row carries the db type, db name and Connection at indexes 1 to 3, or from the
 * settings service. With context-variable mappings, each row read from ctxIn has its values
 * substituted into the SQL, and one query runs per row. After each query, the tables read are
 * reported as an input IO action, unless the set equals the last reported one. A connection built
 * here is kept across runs and closed in finishOperate or operatorDestroy.
 */
package org.gardavan.oyez.op.reader.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.gardavan.base.lang.Pair;
import org.gardavan.brackets.db.BracketDBConnectionSettings;
import org.gardavan.brackets.jdbc.BracketDBConnectionFactory;
import org.gardavan.brackets.util.DBConfigurationUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.Parameter;
import org.gardavan.datax.exception.DataConnectionException;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.datax.util.jdbc.DBUtils;
import org.gardavan.datax.util.sd.MoqlHelper;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.moql.MoqlException;
import org.gardavan.oyez.op.BaseReaderOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.port.OyezInputPort;
import org.gardavan.oyez.port.OyezOutputPort;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.io.IOType;
import org.gardavan.sengee.io.MediaType;
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.gardavan.sengee.op.reader.db.AbstractDBReaderDescriptor;
import org.gardavan.sengee.op.util.OperatorsI18nMessageResource;
import org.gardavan.sengee.opa.SettingServiceParameter;
import org.gardavan.sengee.service.SettingsService;
import org.gardavan.sengee.util.OpParameterHelper;
import org.gardavan.sengee.variable.VariableUtils;
import org.gardavan.wangee.job.RunningState;

public abstract class AbstractRdbReader extends BaseReaderOperator {
    protected OyezInputPort ctxIn;
    protected SettingServiceParameter settingServiceParameter;
    protected String sql;
    protected Map<String, Pair<String, String>> contextVariableMap = new HashMap<String, Pair<String, String>>();
    protected Map<String, Integer> contextVariableIndexMap = new HashMap<String, Integer>();
    protected String dbType, dbName, schemaName;
    protected SettingsService settingsService;
    protected Connection connection;
    /**
     * The tables last reported; an equal set on a later query suppresses another report.
     */
    protected Set<String> ioTabls = new HashSet<String>();
    // The query as the non-JDBC readers run it, and whether it is SQL (else the store's own query
    // language, such as Elasticsearch's DSL).
    protected String ql;
    protected boolean sqlMode;

    public AbstractRdbReader(FlowNodeMetadata operatorMetadata,
                              FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    /**
     * Requires exactly two input ports and one output port; only the names connIn and ctxIn assign
     * the input fields.
     */
    protected void checkPorts() {
        if (inputPorts.size() != 2) {
            throw new IllegalArgumentException(String.format(
                    "Operator '%s' should has 2 input port!", alias));
        }
        for (FlowPort flowPort : inputPorts) {
            if (flowPort.getName().equals("connIn")) {
                inputPort = (OyezInputPort) flowPort;
            } else if (flowPort.getName().equals("ctxIn")) {
                ctxIn = (OyezInputPort) flowPort;
            }
        }
        if (outputPorts.size() != 1) {
            throw new IllegalArgumentException(String.format(
                    "Operator '%s' should has only 1 output port!", alias));
        }
        outputPort = (OyezOutputPort) outputPorts.iterator().next();
    }

    @Override
    protected boolean isReady() {
        boolean bReady = true;

        // While connIn is wired and no connection is held, readiness waits on it; a held
        // connection counts as ready.
        if (inputPort.getFromConnections().size() > 0) {
            if (connection == null) {
                bReady = inputPort.isReady();
            } else {
                bReady = true;
            }
        }
        // With mappings, every run also waits on ctxIn and may reuse a held connection; without
        // them, the operator is ready only while no connection is held.
        if (contextVariableMap.size() > 0) {
            return bReady &&
                    ctxIn.isReady();
        } else {
            return bReady && connection == null;
        }
    }

    protected void presetAttributes(GroupParameter groupParameter) {
        GroupParameter dataSourceParameter = (GroupParameter) parameters
                .checkAndGetParameter(
                        SengeeOperatorConstants.PARAM_SETTING_SERVICE);
        settingServiceParameter = new SettingServiceParameter(
                dataSourceParameter);
        Parameter sqlParam = parameters.getParameter("sql");
        sql = sqlParam.getValue();
        // ql starts as the same text as sql.
        ql = sql;
        // sqlMode defaults to false, and schemaName below defaults to null.
        sqlMode = parameters.getParameterValueAsBoolean("sqlMode", false);
        settingsService = (SettingsService) getEngineContext().lookupService(
                SettingsService.class);
        schemaName = parameters.getParameterValue("schemaName", null);
        contextVariableMap = AbstractDBReaderDescriptor
                .readCtxVarMappings(parameters);
    }

    protected void buildFeatureStates() {
    }

    @Override
    protected void operatorInitialize() {
    }

    protected Connection buildConnection() {
        GroupParameter groupParameter = getConnectionParameters();
        BracketDBConnectionSettings connectionSettings = DBConfigurationUtils
                .readConnectionSettings(
                        (GroupParameter) groupParameter
                                .getParameter("connectionSettings"),
                        (AuthSettingsService) getEngineContext().lookupService(
                                AuthSettingsService.class));
        // These are recorded before connecting, so the error message and later IO reports can use
        // them.
        dbType = connectionSettings.getDbType();
        dbName = connectionSettings.getDbName();
        try {
            return BracketDBConnectionFactory.createConnection(
                    connectionSettings, this.getClass().getClassLoader());
        } catch (DataConnectionException e) {
            throw new OperationRuntimeException(OperatorsI18nMessageResource
                    .format("01001003.msg", alias, new Object[] {
                            String.format("%s:%s", connectionSettings.getDbType(),
                                    connectionSettings.getDbName()) }), e);
        }
    }

    protected GroupParameter getConnectionParameters() {
        GroupParameter groupParameter = settingsService.getSettings(
                settingServiceParameter.getServiceId());
        OpParameterHelper.stripOffTabParameter(groupParameter);
        return groupParameter;
    }

    @Override
    protected void operatorDestroy() {
        // Closes only a connection built here, when connIn is unwired, and then clears the field.
        if (connection != null && inputPort.getFromConnections().size() == 0) {
            try {
                connection.close();
            } catch (SQLException e) {
            }
            connection = null;
        }
    }

    protected void innerOperate() {
        // A connection held from an earlier run is reused.
        if (connection == null) {
            connection = getConnection();
        }
        if (contextVariableMap.size() == 0) {
            innerOperate(sql);
        } else {
            PlRowSet rowSet = (PlRowSet) ctxIn.read();
            bindContextVariableIndexes(rowSet.getColumnSetMetadata());
            // Each ctxIn row runs its own query, with its own output batches and its own IO
            // report.
            for (Object[] row : rowSet.getRows()) {
                String sql = VariableUtils.replaceContextVariables(this.sql,
                        packContextMap(row));
                innerOperate(sql);
            }
        }
    }

    protected void bindContextVariableIndexes(
            ColumnSetMetadata columnSetMetadata) {
        if (contextVariableMap.size() == 0) {
            return;
        } else {
            // Indexes are cached from the first ctxIn rowset, so later rowsets must keep the same
            // column order.
            if (contextVariableIndexMap.size() != 0) {
                return;
            } else {
                for (Entry<String, Pair<String, String>> entry : contextVariableMap
                        .entrySet()) {
                    contextVariableIndexMap.put(entry.getKey(),
                            columnSetMetadata
                                    .getColumnIndex(entry.getValue().getKey()));
                }
            }
        }
    }

    @Override
    protected void finishOperate(RunningState state, String errorMessage) {
        super.finishOperate(state, errorMessage);
        try {
            if (connection == null) {
                return;
            }
            // A connection built here is closed only when there are no mappings; with mappings it
            // stays open for further ctxIn rowsets until operatorDestroy.
            if (inputPort.getFromConnections().size() == 0
                    && contextVariableMap.size() == 0) {
                connection.close();
                connection = null;
            }
        } catch (SQLException e) {
        }
    }

    /**
     * Doubles single quotes in string values, so it's becomes it''s, because the values are
     * spliced into the SQL text.
     */
    protected Map<String, Object> packContextMap(Object[] row) {
        Map<String, Object> contextMap = new HashMap<String, Object>();
        for (Entry<String, Integer> entry : contextVariableIndexMap
                .entrySet()) {
            Object value = row[entry.getValue().intValue()];
            if (value instanceof String) {
                contextMap.put(entry.getKey(),
                        ((String) value).replaceAll("'", "''"));
            } else {
                contextMap.put(entry.getKey(), value);
            }
        }
        return contextMap;
    }

    protected void innerOperate(String sql) {
        // The statement and result set are closed when the block ends, even when an exception is
        // thrown.
        try (PreparedStatement ps = connection.prepareStatement(sql);
                ResultSet resultSet = ps.executeQuery()) {
            ResultSetMetaData metaData = resultSet.getMetaData();
            ColumnSetMetadata columnSetMetadata = DBUtils
                    .createColumnSetMetadata(
                            ((OyezOutputPort) outputPort).getFlowDataType(),
                            metaData);
            PlRowSet rowset = createRowSet(columnSetMetadata);
            int i = 0;
            int rows = 0;
            // Termination is checked before each row; when it is signalled, the loop exits, and
            // the rows gathered since the last full batch are not written.
            while (!getEngineContext().isTermination()) {
                if (resultSet.next()) {
                    Object[] row = DBUtils.readRow(columnSetMetadata,
                            resultSet);
                    rowset.addRow(row);
                    rows++;
                    i++;
                    // With a batch size of 100 and 250 result rows, batches of 100, 100 and then
                    // 50 are written.
                    if (i == getEngineContext().getRowBatchSize()) {
                        outputPort.write(rowset);
                        rowset = createRowSet(columnSetMetadata);
                        i = 0;
                    }
                } else {
                    // No empty batch is written, so a query with no rows writes nothing.
                    if (rowset.getRowsCount() > 0) {
                        outputPort.write(rowset);
                    }
                    break;
                }
            }
            reportIOAction(metaData, sql, rows);
        } catch (SQLException e) {
            throw new OperationRuntimeException(OperatorsI18nMessageResource
                    .format("01001000.msg", alias, new Object[] { getId() }), e);
        }
    }

    /**
     * With connIn wired, the type, name and Connection are read from indexes 1, 2 and 3 of its
     * first row.
     */
    protected Connection getConnection() {
        if (inputPort.getFromConnections().size() == 0) {
            return buildConnection();
        }
        PlRowSet rowSet = (PlRowSet) inputPort.read();
        Object[] row = rowSet.getRow(0);
        dbType = (String) row[1];
        dbName = (String) row[2];
        return (Connection) row[3];
    }

    /**
     * 记录离线采集类的数据采集活动
     *
     * @param resultSetMetadata 当前 reader 输出的元数据
     * @param sql               执行的 sql
     * @param rows              读取到记录条数
     * @throws SQLException
     */
    protected void reportIOAction(ResultSetMetaData resultSetMetadata,
                                  String sql, int rows) throws SQLException {
        // Tables come from the column metadata first; if there are none, they are parsed from the
        // SQL, and a parse failure leaves the set empty.
        Set<String> tables = getAllRelatedTables(resultSetMetadata);
        if (tables.isEmpty()) {
            try {
                tables = MoqlHelper.extractTables(sql);
            } catch (MoqlException e) {
                e.printStackTrace();
            }
        }
        // Equal sets skip the report; for example, an empty set before anything has been reported
        // yields no report at all.
        if (CollectionUtils.isEqualCollection(ioTabls, tables)) {
            return;
        } else {
            ioTabls = tables;
            ColumnSetMetadata columnSetMetadata = DBUtils
                    .createColumnSetMetadata(dbName, resultSetMetadata);
            // The reported resource is dbName followed by a slash and the comma-joined tables, for
            // example sales/orders,items, with the row count read.
            super.reportIOAction(null, IOType.INPUT, MediaType.TABLE, dbType,
                    String.format("%s/%s", dbName, String.join(",", tables)),
                    columnSetMetadata, rows, -1);
        }
    }

    /**
     * The query in the database's own SQL; readers of a dialect that MOQL translates override it.
     */
    protected String translate2Dialect(String sql) {
        return sql;
    }

    /**
     * Reports the read of the tables the query names, when the row count is not known.
     */
    protected void reportIOAction(String sql) throws SQLException {
        // Reports with no metadata or row count, and rethrows a parse failure of the query as an
        // SQLException.
        try {
            super.reportIOAction(null, IOType.INPUT, MediaType.TABLE, dbType, String.format("%s/%s",
                    dbName, String.join(",", MoqlHelper.extractTables(sql))), null, -1, -1L);
        } catch (MoqlException e) {
            throw new SQLException(e);
        }
    }

    protected Set<String> getAllRelatedTables(
            ResultSetMetaData resultSetMetadata) throws SQLException {
        Set<String> tables = new HashSet<>();
        // JDBC columns are numbered from 1, hence i + 1; the scan stops at the first column with
        // an empty table name, so columns from a, then none, then b give only a.
        for (int i = 0; i < resultSetMetadata.getColumnCount(); i++) {
            String table = resultSetMetadata.getTableName(i + 1);
            if (StringUtils.isEmpty(table)) {
                break;
            }
            tables.add(table);
        }
        return tables;
    }
}

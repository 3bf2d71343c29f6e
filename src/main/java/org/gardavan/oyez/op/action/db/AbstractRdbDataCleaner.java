/*
 * Clears a relational table as a flow operator: it runs TRUNCATE when no filter is set, and
 * otherwise a DELETE whose WHERE clause is the filter. The JDBC connection is either read from the
 * first row of the upstream input port or built from the settings service when that port has no
 * incoming connections. If context-variable mappings are configured, each row read from ctxIn
 * fills the filter's variables and one statement runs per row; otherwise one statement runs.
 * innerOperate relies on the table name, filter and mappings that presetAttributes loads. The
 * shared cleared flag, together with isReady, stops a second run unless ctxIn is wired.
 */
package org.gardavan.oyez.op.action.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.log4j.Level;
import org.gardavan.base.lang.Pair;
import org.gardavan.brackets.db.BracketDBConnectionSettings;
import org.gardavan.brackets.jdbc.BracketDBConnectionFactory;
import org.gardavan.brackets.util.DBConfigurationUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.exception.DataConnectionException;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.oyez.op.AbstractOyezOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.port.OyezInputPort;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.gardavan.sengee.op.reader.db.AbstractDBReaderDescriptor;
import org.gardavan.sengee.op.util.OperatorsI18nMessageResource;
import org.gardavan.sengee.opa.SettingServiceParameter;
import org.gardavan.sengee.service.SettingsService;
import org.gardavan.sengee.util.OpParameterHelper;
import org.gardavan.sengee.variable.VariableUtils;

public abstract class AbstractRdbDataCleaner extends AbstractOyezOperator {
    /**
     * The table name is put in as is by String.format, with no quoting.
     */
    public static String TRUNCATE_TABLE_ACTION = "TRUNCATE TABLE %s";
    /**
     * The first placeholder is the table and the second is the filter text, used verbatim; for
     * example, table orders and filter id > 5 give DELETE FROM orders WHERE id > 5.
     */
    public static String DELETE_TABLE_ACTION = "DELETE FROM %s WHERE %s";
    protected SettingServiceParameter settingServiceParameter;
    protected String action;
    protected SettingsService settingsService;
    protected OyezInputPort inputPort, ctxIn;
    /**
     * Set true in the finally of every clean; isReady returns false while it is true, unless ctxIn
     * has incoming connections, which resets it.
     */
    protected boolean cleared = false;
    protected String tableName, filter;
    protected Connection connection;
    /**
     * Maps a variable name to a pair whose key is the ctxIn column name; presetAttributes replaces
     * this empty map, and only the pair's key is read here.
     */
    protected Map<String, Pair<String, String>> contextVariableMap = new HashMap<String, Pair<String, String>>();
    /**
     * Filled once from the first ctxIn rowset's metadata and reused after that.
     */
    protected Map<String, Integer> contextVariableIndexMap = new HashMap<String, Integer>();

    public AbstractRdbDataCleaner(FlowNodeMetadata operatorMetadata,
            FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        // Runs in the constructor, so the port fields are set before any readiness check.
        checkPorts();
    }

    protected void checkPorts() {
        // The port named ctxIn becomes the context port, and any other port becomes inputPort;
        // with several other ports, the last one iterated is kept.
        for (FlowPort port : inputPorts) {
            OyezInputPort flowPort = (OyezInputPort) port;
            if (flowPort.getName().equals("ctxIn")) {
                ctxIn = (OyezInputPort) flowPort;
            } else {
                inputPort = flowPort;
            }
        }
    }

    protected void presetAttributes(GroupParameter groupParameter) {
        GroupParameter dataSourceParameter = (GroupParameter) parameters
                .checkAndGetParameter(
                        SengeeOperatorConstants.PARAM_SETTING_SERVICE);
        settingServiceParameter = new SettingServiceParameter(
                dataSourceParameter);
        contextVariableMap = AbstractDBReaderDescriptor
                .readCtxVarMappings(parameters);
        tableName = parameters.getParameterValue("tableName");
        filter = parameters.getParameterValue("filter", "");
    }

    /**
     * Builds a map from variable name to the row value at its cached column index; strings have
     * each single quote doubled, so O'Brien becomes O''Brien before it is spliced into SQL.
     */
    protected Map<String, Object> packContextMap(Object[] row) {
        Map<String, Object> contextMap = new HashMap<String, Object>();
        Iterator<Entry<String, Integer>> iterator = contextVariableIndexMap
                .entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<String, Integer> entry = (Entry<String, Integer>) iterator
                    .next();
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

    protected void bindContextVariableIndexes(
            ColumnSetMetadata columnSetMetadata) {
        // Does nothing when there are no mappings, or once indexes are cached, so later rowsets
        // must keep the first one's column order.
        if (contextVariableMap.size() == 0) {
            return;
        } else {
            if (contextVariableIndexMap.size() != 0) {
                return;
            } else {
                Iterator<Entry<String, Pair<String, String>>> iterator = contextVariableMap
                        .entrySet().iterator();
                while (iterator.hasNext()) {
                    Entry<String, Pair<String, String>> entry = iterator.next();
                    contextVariableIndexMap.put(entry.getKey(),
                            columnSetMetadata
                                    .getColumnIndex(entry.getValue().getKey()));
                }
            }
        }
    }

    protected void buildFeatureStates() {

    }

    @Override
    protected void operatorInitialize() {
    }

    /**
     * Reads the connectionSettings group, resolves credentials through AuthSettingsService and
     * opens a connection with this class's loader; a failure is rethrown with a message naming
     * dbType:dbName.
     */
    protected Connection buildConnection() {
        GroupParameter groupParameter = getConnectionParameters();
        BracketDBConnectionSettings connectionSettings = DBConfigurationUtils
                .readConnectionSettings(
                        (GroupParameter) groupParameter
                                .getParameter("connectionSettings"),
                        (AuthSettingsService) getEngineContext().lookupService(
                                AuthSettingsService.class));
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
        // Looked up once from the flow context and cached for later calls.
        if (settingsService == null) {
            EngineContext engineContext = (EngineContext) flowContext;
            settingsService = (SettingsService) engineContext
                    .lookupService(SettingsService.class);
        }
        GroupParameter groupParameter = settingsService.getSettings(
                settingServiceParameter.getServiceId());
        // Tab parameters are stripped before the group is returned.
        OpParameterHelper.stripOffTabParameter(groupParameter);
        return groupParameter;
    }

    @Override
    protected void operatorDestroy() {
    }

    @Override
    protected boolean isReady() {
        boolean inputReady = true;
        boolean ctxReady = true;
        // The connection port only gates readiness while it is wired and no connection is held
        // yet.
        if (inputPort != null) {
            if (inputPort.getFromConnections().size() > 0
                    && connection == null) {
                inputReady = inputPort.isReady();
            }
        }
        if (ctxIn != null) {
            // A wired ctxIn re-arms the operator, so readiness then follows ctxIn rather than a
            // previous clear.
            if (ctxIn.getFromConnections().size() > 0) {
                cleared = false;
                ctxReady = ctxIn.isReady();
            }
        }
        return inputReady && ctxReady && !cleared;
    }

    protected void innerOperate() {
        connection = getConnection();
        try {
            // With no mappings, one statement runs; otherwise one statement runs per ctxIn row.
            if (contextVariableMap.size() == 0) {
                cleanWithNoCtx();
            } else {
                cleanWithCtx();
            }
        } catch (Exception e) {
            throw new OperationRuntimeException(
                    OperatorsI18nMessageResource.format("01001000.msg", alias,
                            new Object[] { getId() }),
                    e);
        } finally {
            cleared = true;
            try {
                // Only a connection built here is closed; one read from the input port is left
                // open.
                if (inputPort.getFromConnections().size() == 0) {
                    connection.close();
                }
            } catch (SQLException e) {

            }
        }
    }

    protected void cleanWithNoCtx() {
        // The filter defaults to "", so an unset filter empties the whole table.
        if (filter.isEmpty()) {
            action = String.format(TRUNCATE_TABLE_ACTION, tableName);
        } else {
            action = String.format(DELETE_TABLE_ACTION, tableName, filter);
        }
        getEngineContext().log(alias, Level.INFO,
                String.format("sql is %s", action), null);
        try {
            try (Statement statement = connection.createStatement()) {
                statement.executeUpdate(action);
            }
        } catch (Exception e) {
            throw new OperationRuntimeException(OperatorsI18nMessageResource
                    .format("01001000.msg", alias, new Object[] { getId() }), e);
        } finally {
            cleared = true;
            try {
                if (inputPort.getFromConnections().size() == 0) {
                    connection.close();
                }
            } catch (SQLException e) {

            }
        }
    }

    protected void cleanWithCtx() {
        try {
            PlRowSet rowSet = ctxIn.read();
            bindContextVariableIndexes(rowSet.getColumnSetMetadata());
            // These locals are read fresh from the parameters and shadow the fields of the same
            // name.
            String tableName = parameters.getParameterValue("tableName");
            String filter = parameters.getParameterValue("filter", "");
            for (Object[] row : rowSet.getRows()) {
                // With an empty filter, every ctxIn row runs the same TRUNCATE, so three rows mean
                // three truncates.
                if (filter.isEmpty()) {
                    action = String.format(TRUNCATE_TABLE_ACTION, tableName);
                } else {
                    String temp = VariableUtils.replaceContextVariables(filter,
                            packContextMap(row));
                    action = String.format(DELETE_TABLE_ACTION, tableName, temp);
                }
                getEngineContext().log(alias, Level.INFO,
                        String.format("sql is %s", action), null);
                // Every row reuses the one connection; the first failing statement ends the loop,
                // and the remaining rows are not run.
                try (Statement statement = connection.createStatement()) {
                    statement.executeUpdate(action);
                }
            }
        } catch (Exception e) {
            throw new OperationRuntimeException(OperatorsI18nMessageResource
                    .format("01001000.msg", alias, new Object[] { getId() }), e);
        } finally {
            cleared = true;
            try {
                if (inputPort.getFromConnections().size() == 0) {
                    connection.close();
                }
            } catch (SQLException e) {

            }
        }
    }

    /**
     * An unwired connection port means a connection is built here; otherwise one rowset is read
     * and element 3 of its first row is taken as the Connection.
     */
    protected Connection getConnection() {
        if (inputPort.getFromConnections().size() == 0) {
            return buildConnection();
        }
        PlRowSet rowSet = (PlRowSet) inputPort.read();
        Object[] row = rowSet.getRow(0);
        return (Connection) row[3];
    }
}

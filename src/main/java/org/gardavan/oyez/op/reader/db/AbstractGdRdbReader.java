/*
 * Reads whole relational database tables and writes one row set per table to the output port. The
 * connection comes from one of two places. If the input port has no incoming connections, it is
 * built from settings-service connection parameters. Otherwise it is taken from the first upstream
 * row, whose columns 1 to 3 hold the db type, db name and an open Connection. presetAttributes
 * must run before innerOperate, because it fills the settings service, row cap and table list that
 * later steps read. finishOperate closes only connections this reader built, so an upstream
 * connection stays open.
 */
package org.gardavan.oyez.op.reader.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.gardavan.brackets.db.BracketDBConnectionSettings;
import org.gardavan.brackets.jdbc.BracketDBConnectionFactory;
import org.gardavan.brackets.util.DBConfigurationUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.TableParameter;
import org.gardavan.datax.exception.DataConnectionException;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.datax.util.jdbc.DBUtils;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.oyez.op.BaseReaderOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.io.IOType;
import org.gardavan.sengee.io.MediaType;
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.gardavan.sengee.op.reader.db.AbstractGdDBReaderDescriptor;
import org.gardavan.sengee.op.util.GdColumnSetMetadataLibrary;
import org.gardavan.sengee.op.util.OperatorsI18nMessageResource;
import org.gardavan.sengee.opa.SettingServiceParameter;
import org.gardavan.sengee.service.SettingsService;
import org.gardavan.sengee.util.OpParameterHelper;
import org.gardavan.wangee.job.RunningState;

public abstract class AbstractGdRdbReader extends BaseReaderOperator {
    protected SettingServiceParameter settingServiceParameter;
    protected String dbType;
    protected String dbName;
    protected SettingsService settingsService;
    protected Connection connection;
    /**
     * A value of 0 or below means no row limit (see buildSql).
     */
    protected int maxSize = 0;
    /**
     * Set after the first innerOperate run, so a reader without upstream input is ready only once.
     */
    protected boolean readed = false;
    protected List<String> tables = new LinkedList<String>();

    public AbstractGdRdbReader(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected boolean isReady() {
        // Without upstream links, readiness is just "not yet read". With upstream links, it waits
        // for the input port until a connection is held, and from then on readed is ignored.
        boolean bReady = !readed;
        if (this.inputPort.getFromConnections().size() > 0) {
            if (this.connection == null) {
                bReady = this.inputPort.isReady();
            } else {
                bReady = true;
            }
        }
        return bReady;
    }

    protected void presetAttributes(GroupParameter groupParameter) {
        GroupParameter dataSourceParameter = (GroupParameter) this.parameters
                .checkAndGetParameter(SengeeOperatorConstants.PARAM_SETTING_SERVICE);
        this.settingServiceParameter = new SettingServiceParameter(dataSourceParameter);
        this.settingsService = (SettingsService) getEngineContext().lookupService(SettingsService.class);
        // Defaults to 0, so an absent "maxSize" reads every row.
        this.maxSize = this.parameters.getParameterValueAsInt("maxSize", 0);
        this.tables = AbstractGdDBReaderDescriptor.readTableNames(
                (TableParameter) groupParameter.getParameter("tableNames"));
    }

    @Override
    protected void buildFeatureStates() {

    }

    @Override
    protected void operatorInitialize() {

    }

    protected Connection buildConnection() {
        GroupParameter groupParameter = getConnectionParameters();
        BracketDBConnectionSettings connectionSettings = DBConfigurationUtils.readConnectionSettings(
                (GroupParameter) groupParameter.getParameter("connectionSettings"),
                (AuthSettingsService) getEngineContext().lookupService(AuthSettingsService.class));
        this.dbType = connectionSettings.getDbType();
        this.dbName = connectionSettings.getDbName();
        try {
            // Passes the concrete subclass's class loader to the factory rather than this base
            // class's.
            return BracketDBConnectionFactory.createConnection(connectionSettings, getClass().getClassLoader());
        } catch (DataConnectionException e) {
            // The message carries the alias and a "type:name" pair, e.g. "mysql:sales", to
            // identify the failing source.
            throw new OperationRuntimeException(
                    OperatorsI18nMessageResource.format("01001003.msg", this.alias, String.format("%s:%s",
                            connectionSettings.getDbType(), connectionSettings.getDbName())), e);
        }
    }

    protected GroupParameter getConnectionParameters() {
        GroupParameter groupParameter = this.settingsService.getSettings(this.settingServiceParameter.getServiceId());
        OpParameterHelper.stripOffTabParameter(groupParameter);
        return groupParameter;
    }

    @Override
    protected void operatorDestroy() {

    }

    @Override
    protected void innerOperate() {
        if (this.connection == null) {
            // The connection is obtained once and reused by later runs, since finishOperate clears
            // it only for self-built connections.
            this.connection = getConnection();
        }
        try {
            for (String tableName : this.tables) {
                innerOperate(tableName);
            }
        } finally {
            // Marked as read even when a table fails, so isReady does not schedule the same
            // failing read again.
            readed = true;
        }
    }

    @Override
    protected void finishOperate(RunningState state, String errorMessage) {
        super.finishOperate(state, errorMessage);
        try {
            if (this.connection == null) {
                return;
            }
            // only close connections this reader opened itself
            if (this.inputPort.getFromConnections().size() == 0) {
                this.connection.close();
                this.connection = null;
            }
        } catch (SQLException e) {
        }
    }

    protected void innerOperate(String tableName) {
        ResultSet resultSet = null;
        PreparedStatement ps = null;
        try {
            // One statement per table, closed in the finally block before the next table is
            // prepared.
            ps = this.connection.prepareStatement(buildSql(tableName, this.maxSize));
            resultSet = ps.executeQuery();
            ResultSetMetaData metaData = resultSet.getMetaData();
            ColumnSetMetadata columnSetMetadata = DBUtils.createColumnSetMetadata(outputPort.getFlowDataType(),
                    metaData);
            // Row sets are named "dbName/tableName", e.g. "sales/orders".
            PlRowSet rowset = GdColumnSetMetadataLibrary.createRowSet(String.format("%s/%s", this.dbName, tableName),
                    columnSetMetadata);
            int rows = 0;
            // next() runs before the termination check, so on termination the loop stops and the
            // rows read so far are still written below.
            while (resultSet.next() && (!getEngineContext().isTermination())) {
                Object[] row = DBUtils.readRow(columnSetMetadata, resultSet);
                rowset.addRow(row);
                rows++;
            }
            outputPort.write(rowset);
            reportIOAction(metaData, tableName, rows);
        } catch (SQLException e) {
            // Any SQL failure aborts this table before anything is written and stops the remaining
            // tables in the loop.
            throw new OperationRuntimeException(
                    OperatorsI18nMessageResource
                            .format("01001000.msg", this.alias, getId()),
                    e);
        } finally {
            // Each close sits in its own try, so a failure closing the result set still lets the
            // statement be closed.
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
            } catch (SQLException e) {
            }
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e) {
            }
        }
    }

    /**
     * For example, table "orders" with maxSize 100 gives "select * from orders limit 100", and
     * maxSize 0 gives "select * from orders". The table name is inserted as given.
     */
    protected String buildSql(String table, int maxSize) {
        if (maxSize <= 0) {
            return String.format("select * from %s", table);
        }
        return String.format("select * from %s limit %d", table, maxSize);
    }

    protected Connection getConnection() {
        if (this.inputPort.getFromConnections().size() == 0) {
            return buildConnection();
        }
        // upstream row carries db type, db name and an open connection
        PlRowSet rowSet = this.inputPort.read();
        Object[] row = rowSet.getRow(0);
        // These casts throw ClassCastException if the upstream row does not hold Strings at 1 and
        // 2 and a Connection at 3.
        this.dbType = (String) row[1];
        this.dbName = (String) row[2];
        return (Connection) row[3];
    }

    protected void reportIOAction(ResultSetMetaData resultSetMetadata, String tableName, int rows)
            throws SQLException {
        // Column metadata is rebuilt from the same JDBC metadata, this time keyed by dbName
        // instead of the output port's flow type.
        ColumnSetMetadata columnSetMetadata = DBUtils.createColumnSetMetadata(this.dbName, resultSetMetadata);
        // Records a table input named "dbName/tableName" with the row count read, passing null as
        // the first argument and -1L as the last.
        super.reportIOAction(null, IOType.INPUT, MediaType.TABLE, this.dbType,
                String.format("%s/%s", this.dbName, tableName), columnSetMetadata,
                rows, -1L);
    }
}

/*
 * Writes batches of rows into a graph database. innerOperate has the subclass open its connection,
 * binds each unbound column mapper to the batch's column names, and calls insertData per row,
 * counting each success. A failing row goes to reportErrorAndRun; if that returns false, the run
 * stops with an OperationInterruptionException. finishOperate reports the total count as one table
 * output, with the database type and name when connectionSettings is set, then hands over to the
 * base class.
 */
package org.gardavan.oyez.op.writer.db;

import java.sql.SQLException;
import java.util.List;

import org.gardavan.brackets.db.BracketDBConnectionSettings;
import org.gardavan.brackets.util.DBConfigurationUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.datax.util.sd.ColumnSetMetadataUtils;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.oyez.op.BaseOutputOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.exception.OperationInterruptionException;
import org.gardavan.sengee.io.IOType;
import org.gardavan.sengee.io.MediaType;
import org.gardavan.sengee.op.writer.db.GdbColumnMapper;
import org.gardavan.sengee.opa.SettingServiceParameter;
import org.gardavan.sengee.service.SettingsService;
import org.gardavan.sengee.util.OpParameterHelper;
import org.gardavan.wangee.job.RunningState;

/**
 * Base of the graph database writers: each input row is written through the column mappers by
 * insertData, after the subclass opened its connection. The rows written are reported once, when
 * the operator finishes.
 */
public abstract class AbstractGdbWriter extends BaseOutputOperator
{
    protected SettingServiceParameter settingServiceParameter;
    protected SettingsService settingsService;
    protected BracketDBConnectionSettings connectionSettings;
    // When true, relationships join existing nodes of the same label and properties.
    protected boolean distinct = false;
    protected List<GdbColumnMapper> columnMappers;
    /**
     * Accumulates across every innerOperate call and is reported only once, in finishOperate; rows
     * that failed are not counted.
     */
    protected int insertedCount = 0;

    public AbstractGdbWriter(FlowNodeMetadata operatorMetadata,
            FlowNode parent, EngineContext engineContext)
    {
        super(operatorMetadata, parent, engineContext);
    }

    protected abstract void initializeConnection();

    protected abstract void insertData(Object[] row) throws SQLException;

    // The "connectionSettings" group of the settings named by the settingService parameter.
    protected BracketDBConnectionSettings readDBConnectionSettings()
    {
        // Settings are fetched by the service id and stripOffTabParameter is applied before the
        // "connectionSettings" group is looked up. The engine context's AuthSettingsService is
        // passed along to readConnectionSettings.
        GroupParameter groupParameter = settingsService
                .getSettings(settingServiceParameter.getServiceId());
        OpParameterHelper.stripOffTabParameter(groupParameter);
        return DBConfigurationUtils.readConnectionSettings(
                (GroupParameter) groupParameter.getParameter("connectionSettings"),
                (AuthSettingsService) getEngineContext().lookupService(AuthSettingsService.class));
    }

    @Override
    protected void innerOperate()
    {
        // Called on every run, before any row is read, so a subclass's implementation is entered
        // once per batch.
        initializeConnection();
        PlRowSet rowSet = inputPort.read();
        List<String> columnNames = ColumnSetMetadataUtils.getColumnNames(rowSet.getColumnSetMetadata());
        for (GdbColumnMapper columnMapper : columnMappers)
        {
            // A mapper keeps the binding from the first batch it saw, so later batches are matched
            // against those earlier column names.
            if (!columnMapper.isBinded())
            {
                columnMapper.bind(columnNames);
            }
        }
        for (Object[] row : rowSet.getRows())
        {
            try
            {
                insertData(row);
                // Incremented only after insertData returns, so a row that throws is not counted.
                insertedCount++;
            }
            catch (Throwable t)
            {
                // Catching Throwable covers errors as well as SQLException; when reportErrorAndRun
                // returns true, the row is skipped and the loop goes on.
                if (!reportErrorAndRun(row, t))
                {
                    throw new OperationInterruptionException(t);
                }
            }
        }
    }

    /**
     * Left empty because rows are handled a batch at a time by the no-argument innerOperate.
     */
    @Override
    protected void innerOperate(String fromOpId, PlRowSet rowSet, int rowOffset, Object[] row)
    {
    }

    @Override
    protected void finishOperate(RunningState state, String errorMessage)
    {
        // The count covers rows from every batch; the null checks let the report go out even when
        // connectionSettings was never set.
        reportIOAction(null, IOType.OUTPUT, MediaType.TABLE,
                connectionSettings == null ? null : connectionSettings.getDbType(),
                connectionSettings == null ? null : connectionSettings.getDbName(), null, insertedCount, -1L);
        super.finishOperate(state, errorMessage);
    }

    @Override
    protected void buildFeatureStates()
    {
    }

    @Override
    protected void operatorInitialize()
    {
    }
}

/*
 * Base for operators that write ready-made byte chunks, arriving as rows, into one file through a
 * UniformFileBroker and then report the totals. operatorInitialize looks up the settings service
 * in the parent and then builds the broker from the chosen service's settings. Each innerOperate
 * call opens the output stream if needed, writes every row's bytes and flushes once per row set,
 * while byte and row counters build up in fields. finishOperate reports those totals, and
 * operatorDestroy closes the stream before releasing the broker.
 */
package org.gardavan.oyez.op.output.bytes;

import java.io.IOException;
import java.io.OutputStream;

import org.gardavan.brackets.ufl.UFL;
import org.gardavan.brackets.ufl.UniformFile;
import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.brackets.util.FSConfigurationUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.exception.SengeeRuntimeException;
import org.gardavan.sengee.io.IOType;
import org.gardavan.sengee.io.MediaType;
import org.gardavan.sengee.op.util.OperatorsI18nMessageResource;
import org.gardavan.sengee.util.OpParameterHelper;
import org.gardavan.wangee.job.RunningState;

public abstract class AbstractBytesFileOutput extends AbstractBytesOutput {
    protected UniformFileBroker fileBroker;
    protected String filePath;
    protected String fileUfl;
    /**
     * Passed to getOutputStream whether the target file already existed or was just created.
     */
    protected boolean appendMode = false;
    /**
     * Opened on the first innerOperate call and kept open across all later row sets until
     * operatorDestroy closes it.
     */
    protected OutputStream outputStream;
    /**
     * Overwritten by every row, so the report carries the entity type and metadata of the last row
     * written.
     */
    protected String entityType;
    protected ColumnSetMetadata writeOutColumnSetMetadata;
    /**
     * Sums the byte lengths of all rows written: two rows of 100 and 50 bytes give size 150.
     */
    protected int size = 0;
    /**
     * Sums the row counts carried in column 3: chunks carrying 10 and 5 rows give count 15.
     */
    protected int count = 0;

    public AbstractBytesFileOutput(FlowNodeMetadata operatorMetadata,
            FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        super.presetAttributes(groupParameter);
        this.filePath = parameters.getParameterValue("filePath");
        this.appendMode = parameters.getParameterValueAsBoolean(
                "appendMode", false);
    }

    protected String getServiceId() {
        return settingServiceParameter.getServiceId();
    }

    @Override
    protected void operatorInitialize() {
        super.operatorInitialize();
        // Must follow super.operatorInitialize, because getServiceSettings reads settingsService,
        // which the parent looks up.
        initFileBroker();

    }

    protected OutputStream openOutputStream() {
        UFL ufl = fileBroker.buildUfl(filePath);
        // Kept so reportIOAction can name the file that was written.
        this.fileUfl = ufl.getUfl();
        try {
            boolean existed = fileBroker.exist(ufl);
            UniformFile uniformFile = null;
            // An existing file is opened and a missing one is created, so the same path is taken
            // on first and later runs.
            if (existed) {
                uniformFile = fileBroker.openFile(ufl);
            }
            else {
                uniformFile = fileBroker.createFile(ufl);
            }
            return uniformFile.getOutputStream(appendMode);
        }
        catch (IOException e) {
            throw new OperationRuntimeException(
                    OperatorsI18nMessageResource.format("00000015.msg", alias,
                            filePath), e);
        }
    }

    protected void initFileBroker() {
        // Stops with a message naming the service id when no settings are stored for it.
        GroupParameter groupParameter = getServiceSettings(getServiceId());
        if (groupParameter == null) {
            throw new OperationRuntimeException(String.format(String.format(
                    "The setting service '%s' is null!", getServiceId())));
        }
        UflBrokerConfiguration brokerConfiguration = FSConfigurationUtils.readUflBrokerConfiguration(groupParameter);
        fileBroker = createBroker(brokerConfiguration);

        try {
            // The broker gets the engine's AuthSettingsService; an IOException is rethrown with
            // the broker URL in the message.
            fileBroker.initialize((AuthSettingsService) getEngineContext()
                    .lookupService(AuthSettingsService.class));
        }
        catch (IOException e) {
            throw new OperationRuntimeException(
                    OperatorsI18nMessageResource.format("00000019.msg", alias,
                            fileBroker.getUrl()), e);
        }
    }

    protected abstract UniformFileBroker createBroker(
            UflBrokerConfiguration brokerConfiguration);

    protected GroupParameter getServiceSettings(String serviceId) {
        GroupParameter groupParameter = settingsService
                .getSettings(serviceId);
        OpParameterHelper.stripOffTabParameter(groupParameter);
        return groupParameter;
    }

    @Override
    protected void operatorDestroy() {
        // Close errors are ignored so the broker is still destroyed afterwards.
        if (outputStream != null) {
            try {
                outputStream.close();
            }
            catch (IOException e) {
            }
            outputStream = null;
        }
        // Without a broker there is nothing to release; the method returns here, before
        // super.operatorDestroy.
        if (fileBroker == null) {
            return;
        }
        try {
            fileBroker.destroy();
        }
        catch (IOException e) {
            throw new SengeeRuntimeException(e);
        }
        finally {
            fileBroker = null;
            super.operatorDestroy();
        }
    }

    protected void innerOperate() {
        if(outputStream==null){
            outputStream=openOutputStream();
        }
        PlRowSet rowSet = inputPort.read();
        int i=0;
        for (Object[] row : rowSet.getRows()) {
            // Checked before every row; on termination the method returns without flushing this
            // row set.
            if (getEngineContext().isTermination()) {
                return;
            }
            // rowOffset counts from 0 within the current row set.
            innerOperate(null,rowSet,i++,row);            
        }
        try {
            // Flushed once per row set rather than after each row.
            outputStream.flush();
        }
        catch (IOException e) {
            throw new OperationRuntimeException(
                    OperatorsI18nMessageResource.format("00000013.msg", alias),
                    e);
        }
    }

    @Override
    protected void finishOperate(RunningState state, String errorMessage) {
        // Reports before handing over to the parent, using the totals gathered across all row
        // sets.
        reportIOAction();
        super.finishOperate(state, errorMessage);
    }

    protected void innerOperate(String fromOpId, PlRowSet plRowSet,
            int rowOffset, Object[] row) {
        // Expected row layout: 0 entity type String, 1 byte array, 2 ColumnSetMetadata, 3 Integer
        // row count; other types fail the casts with ClassCastException.
        byte[] data=(byte[])row[1];
        entityType=(String)row[0];
        int rowCount=(Integer)row[3];
        writeOutColumnSetMetadata=(ColumnSetMetadata)row[2];
        size+=data.length;
        count+=rowCount;
        try {
            outputStream.write(data);
        }
        catch (IOException e) {
            throw new OperationRuntimeException(
                    OperatorsI18nMessageResource.format("00000013.msg", alias),
                    e);
        }
    }

    protected void reportIOAction() {
        // The source operator id is taken from the first node that getFrom returns.
        String fromOpId=((FlowNode)getFrom().iterator().next()).getId();
        super.reportIOAction(fromOpId, IOType.OUTPUT, MediaType.FILE, entityType,
                fileUfl, writeOutColumnSetMetadata, count, size);
    }
}

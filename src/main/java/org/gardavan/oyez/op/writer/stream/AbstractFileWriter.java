/*
 * Writes byte chunks produced by subclasses either to a file or, when the node has downstream
 * nodes, onto the output port as one-row row sets. presetAttributes picks the mode and reads the
 * file options. operatorInitialize then builds a file broker and opens or creates the target file.
 * Subclasses call writeOut for each chunk, finishOperate reports the totals gathered in count and
 * size, and operatorDestroy closes the stream and releases the broker. Subclasses supply the
 * entity type and the column metadata that describe what was written.
 */
package org.gardavan.oyez.op.writer.stream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

import org.gardavan.brackets.fs.BrokerFactory;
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
import org.gardavan.oyez.op.BaseWriterOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.exception.SengeeRuntimeException;
import org.gardavan.sengee.io.IOType;
import org.gardavan.sengee.io.MediaType;
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;
import org.gardavan.sengee.op.util.OperatorsI18nMessageResource;
import org.gardavan.sengee.service.SettingsService;
import org.gardavan.sengee.util.OpParameterHelper;
import org.gardavan.wangee.job.RunningState;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractFileWriter extends BaseWriterOperator {
    private static Logger logger = LoggerFactory.getLogger(AbstractFileWriter.class);

    /**
     * Stays null when the node feeds downstream nodes; every later method treats null here as port
     * output instead of file output.
     */
    protected String filePath = null;

    protected String fileUfl = null;

    /**
     * When false, an existing file is left untouched: no stream is opened for it and writeOut
     * drops the data without writing it.
     */
    protected boolean modifiable;

    protected boolean appendMode = false;

    protected UniformFileBroker fileBroker;

    protected OutputStream outputStream = null;

    protected boolean newFile = true;

    /**
     * count and size accumulate rows and bytes across all writeOut calls in either mode, and are
     * reported once at finish.
     */
    protected int count = 0;

    protected int size = 0;

    public AbstractFileWriter(FlowNodeMetadata operatorMetadata, FlowNode parent,
                          EngineContext engineContext){
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        // With any downstream node the file parameters are not read at all, so filePath stays null
        // and data goes to the output port.
        if (getTo().size() > 0) return;

        filePath = parameters.getParameterValue("filePath", null);
        modifiable=parameters.getParameterValueAsBoolean("modifiable", true);
        appendMode=parameters.getParameterValueAsBoolean("appendMode",false);
    }

    protected void operatorInitialize(){
        if(filePath != null) {
            // A broker that is already present means the file was set up earlier, so a repeated
            // call does not reopen it.
            if(fileBroker!=null){
                return;
            }

            initFileBroker();

            UFL ufl = fileBroker.buildUfl(filePath);
            fileUfl=ufl.getUfl();

            UniformFile uniformFile = null;
            try {
                // A stream is opened unless the file exists and modification is disallowed; for
                // example, modifiable=false with an existing file leaves outputStream null.
                // newFile records whether the file was created here.
                if (modifiable || !fileBroker.exist(ufl)) {
                    if (fileBroker.exist(ufl)) {
                        uniformFile = fileBroker.openFile(ufl);
                        newFile = false;
                    } else {
                        uniformFile = fileBroker.createFile(ufl);
                        newFile = true;
                    }
                    outputStream = uniformFile.getOutputStream(appendMode);
                }
            } catch (IOException e) {
                throw new OperationRuntimeException(OperatorsI18nMessageResource
                        .format("00000015.msg", alias, filePath), e);
            }
        }
    }

    protected void initFileBroker(){
        // Broker settings come from the engine's sengee_fs_settings group, passed through
        // OpParameterHelper.stripOffTabParameter before being parsed into a broker configuration.
        SettingsService settingsService=(SettingsService)getEngineContext()
                .lookupService(SettingsService.class);
        GroupParameter groupParameter=settingsService
                .getSettings("sengee_fs_settings");
        OpParameterHelper.stripOffTabParameter(groupParameter);
        UflBrokerConfiguration brokerConfiguration=FSConfigurationUtils
                .readUflBrokerConfiguration(groupParameter);
        fileBroker = BrokerFactory.createBroker(brokerConfiguration);
        try {
            // Initialization failures are rethrown as operation errors that carry this operator's
            // alias and the broker URL.
            fileBroker.initialize((AuthSettingsService)getEngineContext()
                    .lookupService(AuthSettingsService.class));
        } catch (IOException e) {
            throw new OperationRuntimeException(OperatorsI18nMessageResource
                    .format("00000019.msg", alias, fileBroker.getUrl()), e);
        }
    }

    @Override
    protected void finishOperate(RunningState state, String errorMessage){
        if(filePath != null){
            // Only file mode reports an IO action, and it does so before the base class finishes.
            reportIOAction();
        }

        super.finishOperate(state, errorMessage);
    }

    protected void writeOut(byte[] data, int rowCount){
        // Totals grow before the mode check, so port output is counted too, even though
        // reportIOAction runs only in file mode.
        size += data.length;
        count += rowCount;

        if(filePath == null){
            // In port mode each chunk becomes a one-row set holding the entity type, the bytes,
            // the column metadata and the row count.
            PlRowSet rowSet=createRowSet(createDataBytesColumnSetMetadata());
            rowSet.addRow(new Object[]{getEntityType(), data,
                    getWriteOutColumnSetMetadata(), rowCount});
            outputPort.write(rowSet);
        } else if(outputStream != null) {
            try {
                outputStream.write(data);
                // Flushing after each chunk pushes the bytes out to the file at once rather than
                // leaving them buffered.
                outputStream.flush();
            } catch (IOException e) {
                throw new OperationRuntimeException(OperatorsI18nMessageResource
                        .format("00000013.msg", alias), e);
            }
        }
    }

    protected ColumnSetMetadata createDataBytesColumnSetMetadata() {
        return ColumnSetMetadataLibrary.createDataBytesMetadata();
    }

    protected void operatorDestroy(){
        if(fileBroker != null) {
            try {
                try {
                    // The stream is closed before the broker is destroyed. The inner finally still
                    // destroys the broker if close throws, and the outer finally nulls the field
                    // so a second call does nothing.
                    if (outputStream != null) {
                        outputStream.close();
                        outputStream = null;
                    }
                } finally {
                    fileBroker.destroy();
                }
            } catch (IOException e) {
                throw new SengeeRuntimeException(e);
            } finally {
                fileBroker = null;
            }
        }
    }

    protected abstract String getEntityType();

    protected abstract ColumnSetMetadata getWriteOutColumnSetMetadata();

    protected void reportIOAction(){
        super.reportIOAction(null, IOType.OUTPUT, MediaType.FILE, getEntityType(), fileUfl,
                getWriteOutColumnSetMetadata(), count, size);
    }

    /**
     * Returns a new one-element list holding "*" on every call.
     */
    public List<String> getEntityTypes() {
        List<String> entityTypes=new LinkedList<>();
        entityTypes.add("*");
        return entityTypes;
    }
}

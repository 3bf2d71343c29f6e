/*
 * Base for operators that copy each incoming row's InputStream into a separate file under a target
 * directory, through a UniformFileBroker. presetAttributes reads the directory and overwrite flag,
 * and operatorInitialize builds the broker from the selected settings service. innerOperate then
 * opens, fills and closes one file per row and reports it. operatorDestroy releases the broker and
 * then lets the parent clear the settings service.
 */
package org.gardavan.oyez.op.output.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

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
import org.gardavan.util.io.PathUtils;

public abstract class AbstractStreamFileOutput extends AbstractStreamOutput {
    /**
     * Size of the copy buffer used by export.
     */
    public static final int BUFFER_SIZE = 8192;
    protected String filePath;
    /**
     * When false, a row whose target file already exists fails instead of being written.
     */
    protected boolean overwrite = true;
    protected UniformFileBroker fileBroker;

    public AbstractStreamFileOutput(FlowNodeMetadata operatorMetadata,
            FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        super.presetAttributes(groupParameter);
        this.filePath = parameters.getParameterValue("filePath");
        // A trailing slash is dropped so the later join yields a single separator: "/out/" becomes
        // "/out", and stream "a.csv" then goes to "/out/a.csv".
        if (filePath.charAt(filePath.length() - 1) == '/') {
            filePath = filePath.substring(0, filePath.length() - 1);
        }
        overwrite = parameters.getParameterValueAsBoolean(
                "overwrite", true);
    }

    @Override
    protected void operatorInitialize() {
        super.operatorInitialize();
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

    protected String getServiceId() {
        return settingServiceParameter.getServiceId();
    }

    @Override
    protected void operatorDestroy() {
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

    protected void innerOperate(String fromOpId, PlRowSet plRowSet,
            int rowOffset, Object[] data) {
        // toMap keys the row's values by column name; streamName, the stream column and
        // columnSetMetadata are read from it.
        Map<String, Object> map = plRowSet.toMap(data);
        String streamName = (String) map.get("streamName");
        // streamName is passed through PathUtils.getFileName before being joined to filePath.
        streamName = PathUtils.getFileName(streamName);
        String destFile = String.format("%s/%s", filePath, streamName);
        UniformFile uniformFile = null;
        InputStream is = null;
        OutputStream outputStream = null;
        try {
            UFL ufl = fileBroker.buildUfl(destFile);
            boolean existed = fileBroker.exist(ufl);
            // The existence check comes before any file is opened, so a refused file is left
            // untouched.
            if (!overwrite) {
                if (existed) {
                    throw new OperationRuntimeException(String.format(
                            "File %s has been exist!", destFile));
                }
            }
            if (existed) {
                uniformFile = fileBroker.openFile(ufl);
            }
            else {
                uniformFile = fileBroker.createFile(ufl);
            }
            // Unlike the byte output, no append flag is passed here.
            outputStream = uniformFile.getOutputStream();
            is = (InputStream) map.get(streamColumn);            
            long size = export(is, outputStream);
            // Closed here and nulled so that errors from close surface as an IOException and the
            // finally block does not close it twice.
            outputStream.close();
            outputStream = null;
            ColumnSetMetadata columnSetMetadata = (ColumnSetMetadata) map
                    .get("columnSetMetadata");
            // One report per file, sent only after a successful copy and close.
            reportIOAction(fromOpId, ufl.getUfl(), columnSetMetadata, size);
        }
        catch (IOException e) {
            throw new OperationRuntimeException(e);
        }
        finally {
            // Closes whatever is still open after a failure; close errors are ignored so the
            // original exception propagates.
            if (outputStream != null) {
                try {
                    outputStream.close();
                }
                catch (IOException e) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                }
                catch (IOException e) {
                }
            }
        }
    }

    /**
     * Reads until read returns -1 and returns the bytes copied: 20000 bytes arrive as 8192, 8192
     * and 3616, giving 20000. Neither stream is closed here.
     */
    protected long export(InputStream is, OutputStream os) throws IOException {
        byte[] buf = new byte[BUFFER_SIZE];
        long size = 0;
        int len;
        // copies until end of stream; a short read is not the end
        while (true) {
            len = is.read(buf);
            if (len < 0) {
                break;
            }
            os.write(buf, 0, len);
            size += len;
        }
        os.flush();
        return size;
    }

    protected void reportIOAction(String fromOpId, String fileName,
            ColumnSetMetadata columnSetMetadata, long size) {
        // The row count is -1 because streams are counted in bytes, not rows; the entity type is
        // the FILE media type's name.
        super.reportIOAction(fromOpId, IOType.OUTPUT, MediaType.FILE,
                MediaType.FILE.name(), fileName, columnSetMetadata, -1, size);
    }
}

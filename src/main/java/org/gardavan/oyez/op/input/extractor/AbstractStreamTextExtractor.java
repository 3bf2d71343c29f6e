/*
 * Reads a document stream and leaves it to a subclass to pull text out of it, page by page. The
 * stream comes from one of two places: a single file named by the filePath parameter when the node
 * has no upstream operators, or rows handed over by upstream operators. For a file, a broker is
 * created in operatorInitialize, used by getInputStreamEntry and released in operatorDestroy. The
 * subclass's extractText sends each page's text to writeOut, which emits one three-column row and
 * forwards the upstream watermark when there is one.
 */
package org.gardavan.oyez.op.input.extractor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.brackets.fs.BrokerFactory;
import org.gardavan.brackets.ufl.UFL;
import org.gardavan.brackets.ufl.UniformFile;
import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.brackets.util.FSConfigurationUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.oyez.op.BaseStreamReaderOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.exception.SengeeRuntimeException;
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;
import org.gardavan.sengee.op.util.OperatorsI18nMessageResource;
import org.gardavan.sengee.opa.InputStreamEntry;
import org.gardavan.sengee.service.SettingsService;
import org.gardavan.sengee.util.IOOperatorUtils;
import org.gardavan.sengee.util.OpParameterHelper;
import org.gardavan.util.io.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractStreamTextExtractor extends BaseStreamReaderOperator {

    private static Logger logger = LoggerFactory.getLogger(AbstractStreamTextExtractor.class);

    /**
     * Set only when the node has no upstream operators; a null value tells operatorInitialize that
     * no broker is needed.
     */
    protected String filePath;

    /**
     * Lives from operatorInitialize until operatorDestroy nulls it; getInputStreamEntry uses it
     * without a null check.
     */
    protected UniformFileBroker fileBroker;

    protected ColumnSetMetadata columnSetMetadata;

    public AbstractStreamTextExtractor(FlowNodeMetadata operatorMetadata,
                                       FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void buildFeatureStates() {

    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        // Upstream-fed nodes take their streams from input rows, so the filePath parameter is read
        // only when there are none.
        if (getFrom().size() == 0) {
            this.filePath = parameters.getParameterValue("filePath",
                    null);
        }
    }

    @Override
    protected void operatorInitialize() {
        if (this.filePath != null) {
            // A second initialize keeps the existing broker instead of creating another.
            if (fileBroker != null) {
                return;
            }
            SettingsService settingsService = (SettingsService) getEngineContext().lookupService(SettingsService.class);
            // Broker settings come from the shared file-system settings group, with tab parameters
            // stripped off before parsing.
            GroupParameter groupParameter = settingsService.getSettings("sengee_fs_settings");
            OpParameterHelper.stripOffTabParameter(groupParameter);
            UflBrokerConfiguration brokerConfiguration = FSConfigurationUtils.readUflBrokerConfiguration(groupParameter);
            fileBroker = BrokerFactory.createBroker(brokerConfiguration);
            try {
                // A broker that fails to initialize raises an OperationRuntimeException naming the
                // operator alias and the broker URL.
                fileBroker.initialize((AuthSettingsService) getEngineContext().lookupService(AuthSettingsService.class));
            } catch (IOException e) {
                throw new OperationRuntimeException(OperatorsI18nMessageResource.format("00000019.msg", alias, fileBroker.getUrl()),
                        e);
            }
        }
    }

    @Override
    protected void operatorDestroy() {
        if (fileBroker != null) {
            try {
                fileBroker.destroy();
            } catch (IOException e) {
                throw new SengeeRuntimeException(e);
            } finally {
                // Cleared even when destroy throws, so the next operatorInitialize starts from a
                // new broker.
                fileBroker = null;
            }
        }
    }

    @Override
    protected InputStreamEntry getInputStreamEntry() {
        UFL ufl = fileBroker.buildUfl(filePath);
        InputStreamEntry inputStreamEntry = new InputStreamEntry(ufl.getUfl());
        UniformFile file = null;
        try {
            // Opening the file supplies its size, modification time, owner and stream; an
            // IOException is rethrown with the path in the message.
            file = fileBroker.openFile(ufl);
            inputStreamEntry.setLastModifiedTime(file.getLastModifiedTime());
            inputStreamEntry.setStreamSize(file.getSize());
            inputStreamEntry.setOwner(file.getOwner());
            inputStreamEntry.setInputStream(file.getInputStream());
            return inputStreamEntry;
        } catch (IOException e) {
            throw new OperationRuntimeException(String.format("Read file '%s' failed!", filePath), e);
        }
    }

    @Override
    protected InputStreamEntry trans2InputStreamEntry(Object[] data) {
        // Expects the upstream layout of name, stream, size, last-modified time, owner and
        // metadata map at indexes 0 to 5.
        InputStreamEntry inputStreamEntry = new InputStreamEntry((String) data[0]);
        inputStreamEntry.setInputStream((InputStream) data[1]);
        // Numbers are parsed from their string form, so "512" and 512L both give 512L. A null
        // skips the setter.
        if (data[2] != null) {
            inputStreamEntry.setStreamSize(Long.valueOf(data[2].toString()));
        }
        if (data[3] != null) {
            inputStreamEntry.setLastModifiedTime(Long.valueOf(data[3].toString()));
        }
        inputStreamEntry.setOwner((String) data[4]);
        inputStreamEntry.setStreamMetas((Map<String, Object>) data[5]);
        return inputStreamEntry;
    }

    @Override
    protected String getEntityType(String streamName) {
        // A null or empty stream name gives a null type; otherwise the type is the extension of
        // the name.
        if (StringUtils.isEmpty(streamName)) {
            return null;
        }
        return PathUtils.getFileNameExtension(streamName);
    }

    @Override
    protected int innerOperate(String fromOpId, InputStreamEntry inputStreamEntry,
                               ColumnSetMetadata columnSetMetadata) {
        // Output is written by the subclass through writeOut, and the returned value is always -1.
        extractText(fromOpId, inputStreamEntry, columnSetMetadata);
        return -1;
    }

    protected abstract void extractText(String fromOpId, InputStreamEntry inputStreamEntry,
                                        ColumnSetMetadata columnSetMetadata);

    @Override
    protected ColumnSetMetadata createOutputColumnSetMetadata() {
        return ColumnSetMetadataLibrary.createOrderedTextMetadata();
    }

    protected void writeOut(String streamName, String pageName, int ordinal, String text, ColumnSetMetadata columnSetMetadata) {
        PlRowSet rowSet = new GeneralPlRowSet(outputPort.getName(),
                columnSetMetadata);
        // One row per call, holding the partition stream name built from the stream and page
        // names, the page ordinal and the text. The order must match the metadata passed in.
        Object[] row = new Object[3];
        row[0] = IOOperatorUtils.buildPartitionStreamName(streamName, pageName);
        row[1] = ordinal;
        row[2] = text;
        rowSet.addRow(row);

        // When upstream operators exist, the row set carries the input port's watermark; otherwise
        // it is written without one.
        if (getFrom().size() > 0) {
            outputPort.write(rowSet, inputPort.getWaterMark());
        } else {
            outputPort.write(rowSet);
        }
    }
}

/*
 * Reads a document stream and leaves it to a subclass to pull page relations out of it. The stream
 * comes from one of two places: a single file named by the filePath parameter when the node has no
 * upstream operators, or rows handed over by upstream operators. For a file, a broker is built in
 * operatorInitialize, used by getInputStreamEntry and released in operatorDestroy. The subclass's
 * extractRelations sends each page's relations to writeOut, which emits one row per relation and
 * forwards the upstream watermark when there is one.
 */
package org.gardavan.oyez.op.input.extractor;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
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

public abstract class AbstractStreamRelationExtractor extends BaseStreamReaderOperator {

    private static Logger logger = LoggerFactory.getLogger(AbstractStreamRelationExtractor.class);

    /**
     * Set only when the node has no upstream operators; otherwise it stays null, and that null is
     * what makes operatorInitialize skip broker setup.
     */
    protected String filePath;

    protected ColumnSetMetadata columnSetMetadata;

    /**
     * Created by operatorInitialize and reset to null by operatorDestroy; getInputStreamEntry
     * dereferences it without a check, so it must already be set.
     */
    protected UniformFileBroker fileBroker;

    public AbstractStreamRelationExtractor(FlowNodeMetadata operatorMetadata,
                                           FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void buildFeatureStates() {

    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        // Without upstream operators, the file to read comes from the filePath parameter; with
        // them, streams arrive as rows and filePath is left null.
        if (getFrom().size() == 0) {
            this.filePath = parameters.getParameterValue("filePath",
                    null);
        }
    }

    @Override
    protected void operatorInitialize() {
        // Only a configured file path needs a broker, because streams fed from upstream are
        // converted by trans2InputStreamEntry instead.
        if (this.filePath != null) {
            // A broker left over from an earlier initialize is reused rather than rebuilt.
            if (fileBroker != null) {
                return;
            }
            SettingsService settingsService = (SettingsService) getEngineContext().lookupService(SettingsService.class);
            // The broker configuration is parsed from the shared file-system settings group after
            // its tab parameters are stripped off.
            GroupParameter groupParameter = settingsService.getSettings("sengee_fs_settings");
            OpParameterHelper.stripOffTabParameter(groupParameter);
            UflBrokerConfiguration brokerConfiguration = FSConfigurationUtils.readUflBrokerConfiguration(groupParameter);
            fileBroker = BrokerFactory.createBroker(brokerConfiguration);
            try {
                // An IOException during initialization becomes an OperationRuntimeException whose
                // message carries the operator alias and the broker URL.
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
                // Cleared in finally, so even a failed destroy leaves no broker behind and a later
                // operatorInitialize builds a fresh one.
                fileBroker = null;
            }
        }
    }

    @Override
    protected InputStreamEntry getInputStreamEntry() {
        // The file path is resolved to a UFL, and its string form names the entry.
        UFL ufl = fileBroker.buildUfl(filePath);
        InputStreamEntry inputStreamEntry = new InputStreamEntry(ufl.getUfl());
        UniformFile file = null;
        try {
            // The file's metadata and open stream are copied onto the entry, and any IOException
            // is rethrown with the file path in the message.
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
        // Upstream rows follow a fixed layout: name, stream, size, last-modified time, owner and a
        // metadata map, at indexes 0 to 5.
        InputStreamEntry inputStreamEntry = new InputStreamEntry((String) data[0]);
        inputStreamEntry.setInputStream((InputStream) data[1]);
        // Size and time go through toString, so a Long 2048 and the string "2048" both become
        // 2048L. A null leaves the field unset, and a non-numeric string throws
        // NumberFormatException.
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
        // A null or empty name has no type; any other name is typed by its file-name extension, so
        // "docs/plan.pdf" yields its pdf extension.
        if (StringUtils.isEmpty(streamName)) {
            return null;
        }
        return PathUtils.getFileNameExtension(streamName);
    }

    @Override
    protected int innerOperate(String fromOpId, InputStreamEntry inputStreamEntry,
                               ColumnSetMetadata columnSetMetadata) {
        // The subclass writes its own output through writeOut, and this method returns -1 whatever
        // the subclass produced.
        extractRelations(fromOpId, inputStreamEntry, columnSetMetadata);
        return -1;
    }

    protected abstract void extractRelations(String fromOpId, InputStreamEntry inputStreamEntry,
                                             ColumnSetMetadata columnSetMetadata);

    @Override
    protected ColumnSetMetadata createOutputColumnSetMetadata() {
        return ColumnSetMetadataLibrary.createOrderedRelationsMetadata();
    }

    protected void writeOut(String streamName, String pageName, int ordinal, List<PageRelation> pageRelations,
                            ColumnSetMetadata columnSetMetadata) {
        // Each call builds one row set, and every relation in it shares the same partition stream
        // name and ordinal.
        PlRowSet rowSet = new GeneralPlRowSet(outputPort.getName(),
                columnSetMetadata);
        for (PageRelation pageRelation : pageRelations) {
            // Each row has eight values in this order: partition name, ordinal, then the source,
            // relation and destination as id and name pairs. The order must match the metadata
            // passed in.
            Object[] row = new Object[8];
            row[0] = IOOperatorUtils.buildPartitionStreamName(streamName, pageName);
            row[1] = ordinal;
            row[2] = pageRelation.getSrcId();
            row[3] = pageRelation.getSrcName();
            row[4] = pageRelation.getRelId();
            row[5] = pageRelation.getRelName();
            row[6] = pageRelation.getDstId();
            row[7] = pageRelation.getDstName();
            rowSet.addRow(row);
        }

        // With upstream operators, the input watermark is carried forward. An empty relation list
        // still writes an empty row set.
        if (getFrom().size() > 0) {
            outputPort.write(rowSet, inputPort.getWaterMark());
        } else {
            outputPort.write(rowSet);
        }
    }
}

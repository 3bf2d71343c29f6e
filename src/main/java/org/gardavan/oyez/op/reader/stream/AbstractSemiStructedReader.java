/*
 * Base for stream reader operators that read semi-structured input, flatten it through a structure
 * mapping and emit the result in row batches. presetAttributes reads the path, charset, schema
 * file and nameAsData flag, and derives the column list from the structureMappings parameter,
 * keeping the mapping metadata in a field. On its first call, operatorInitialize opens a
 * UniformFileBroker from the engine's file system settings, and getInputStreamEntry and
 * readSchemaFile both use it. innerOperate ties the flow together: a subclass-provided flattener
 * walks the EntityMap that the subclass loads from the entry, and InnerDataListener batches each
 * flattened record into row sets written to the output port.
 */
package org.gardavan.oyez.op.reader.stream;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.gardavan.base.lang.Pair;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.brackets.fs.BrokerFactory;
import org.gardavan.brackets.ufl.UFL;
import org.gardavan.brackets.ufl.UniformFile;
import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.brackets.util.FSConfigurationUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.listener.DataListener;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.moql.EntityMap;
import org.gardavan.oyez.op.BaseStreamReaderOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.datax.flatter.StructureCollectionMetadata;
import org.gardavan.sengee.datax.flatter.StructureDataFlatter;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.exception.SengeeRuntimeException;
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.gardavan.sengee.op.reader.stream.AbstractSemiStructedReaderDescriptor;
import org.gardavan.sengee.op.util.OperatorsI18nMessageResource;
import org.gardavan.sengee.opa.InputStreamEntry;
import org.gardavan.sengee.service.SettingsService;
import org.gardavan.sengee.util.OpParameterHelper;
import org.gardavan.util.io.InputStreamUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSemiStructedReader
        extends BaseStreamReaderOperator
{
    private static Logger logger = LoggerFactory
            .getLogger(AbstractSemiStructedReader.class);

    /**
     * Mapping loaded from the structureMappings parameter by loadColumnSetFromParameters; the
     * column list is derived from it.
     */
    protected StructureCollectionMetadata structureCollectionMetadata;

    /**
     * Set from parameters only when there is no upstream input, defaulting to an empty string;
     * with upstream input it stays null.
     */
    protected String filePath = null;

    protected String charset;

    protected boolean nameAsData = false;

    protected List<ColumnMetadata> columnSet;

    /**
     * Optional path read by readSchemaFile, which fails when it is null.
     */
    protected String schemaFile = null;

    protected UniformFileBroker fileBroker;

    public AbstractSemiStructedReader(FlowNodeMetadata flowNodeMetadata,
            FlowNode parent, EngineContext engineContext)
    {
        super(flowNodeMetadata, parent, engineContext);
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter)
    {
        // A source operator with no upstream nodes reads its own path and charset.
        if (getFrom().size() == 0) {
            this.filePath = parameters.getParameterValue("filePath", "");
            this.charset = parameters.getParameterValue("charset", "utf-8");
        }

        parameters.getParameterValue("nameAsData", "false");
        this.nameAsData = parameters.getParameterValueAsBoolean("nameAsData",
                false);
        this.schemaFile = parameters.getParameterValue("schemaFile", null);
        // nameAsData is set first because loadColumnSetFromParameters appends the streamName
        // column based on it.
        columnSet = loadColumnSetFromParameters();
    }

    @Override
    protected void buildFeatureStates()
    {

    }

    @Override
    protected void operatorInitialize()
    {
        // The broker is created whether or not filePath is set, since readSchemaFile also needs
        // it; the null check makes repeat calls return early.
        if (fileBroker != null) {
            return;
        }
        SettingsService settingsService = (SettingsService) getEngineContext()
                .lookupService(SettingsService.class);
        GroupParameter groupParameter = settingsService
                .getSettings("sengee_fs_settings");
        OpParameterHelper.stripOffTabParameter(groupParameter);

        UflBrokerConfiguration brokerConfiguration = FSConfigurationUtils
                .readUflBrokerConfiguration(groupParameter);
        fileBroker = BrokerFactory.createBroker(brokerConfiguration);
        try {
            fileBroker.initialize(
                    (AuthSettingsService) getEngineContext().lookupService(
                            AuthSettingsService.class));
        }catch (IOException e) {
            throw new OperationRuntimeException(OperatorsI18nMessageResource
                    .format("00000019.msg", alias,
                            new Object[] { fileBroker.getUrl() }), e);
        }
    }

    @Override
    protected void operatorDestroy()
    {
        if (fileBroker != null) {
            try {
                fileBroker.destroy();
            }catch (IOException e) {
                throw new SengeeRuntimeException(e);
            }finally {
                // Cleared even if destroy throws, so the next operatorInitialize creates a fresh
                // broker.
                fileBroker = null;
            }
        }
    }

    protected byte[] readSchemaFile()
    {
        // A missing schemaFile parameter is reported as a localized error naming that parameter,
        // before any broker access.
        if (schemaFile == null) {
            throw new OperationRuntimeException(OperatorsI18nMessageResource
                    .format("00000001.msg", alias,
                            new Object[] { "schemaFile" }));
        }

        UFL ufl = fileBroker.buildUfl(schemaFile);
        UniformFile file = null;
        try {
            file = fileBroker.openFile(ufl);
            // The schema is read fully into memory and its stream is closed by try-with-resources,
            // unlike the data stream returned by getInputStreamEntry.
            try (InputStream in = file.getInputStream()) {
                return InputStreamUtils.readInputStream(in, -1);
            }
        }catch (IOException e) {
            throw new OperationRuntimeException(
                    String.format("Read schema file '%s' failed!", schemaFile),
                    e);
        }
    }

    protected InputStreamEntry getInputStreamEntry()
    {
        UFL ufl = fileBroker.buildUfl(filePath);
        InputStreamEntry inputStreamEntry = new InputStreamEntry(ufl.getUfl());
        UniformFile file = null;
        try {
            file = fileBroker.openFile(ufl);
            inputStreamEntry.setLastModifiedTime(file.getLastModifiedTime());
            inputStreamEntry.setStreamSize(file.getSize());
            inputStreamEntry.setOwner(file.getOwner());
            // The configured charset travels with the entry as stream metadata, so it can be read
            // from the entry itself.
            inputStreamEntry.getStreamMetas().put(
                    SengeeOperatorConstants.STREAM_META_CHARSET, charset);
            inputStreamEntry.setInputStream(file.getInputStream());
            return inputStreamEntry;
        }catch (IOException e) {
            throw new OperationRuntimeException(
                    String.format("Read file '%s' failed!", filePath), e);
        }
    }

    /**
     * Same positional layout as in the plain file reader: 0 name, 1 InputStream, 2 size, 3 last
     * modified time, 4 owner, 5 stream metadata map. A null size or time is left unset.
     */
    protected InputStreamEntry trans2InputStreamEntry(Object[] data)
    {
        InputStreamEntry inputStreamEntry = new InputStreamEntry(
                (String) data[0]);
        inputStreamEntry.setInputStream((InputStream) data[1]);
        if (data[2] != null) {
            inputStreamEntry.setStreamSize(Long.valueOf(data[2].toString()));
        }
        if (data[3] != null) {
            inputStreamEntry
                    .setLastModifiedTime(Long.valueOf(data[3].toString()));
        }
        inputStreamEntry.setOwner((String) data[4]);
        inputStreamEntry.setStreamMetas((Map) data[5]);
        return inputStreamEntry;
    }

    protected List<ColumnMetadata> loadColumnSetFromParameters()
    {
        // Stores the mapping in the shared field as a side effect, then derives the column list
        // from it.
        structureCollectionMetadata = AbstractSemiStructedReaderDescriptor
                .loadStructureMappings((GroupParameter) parameters
                        .getParameter("structureMappings"));

        List<ColumnMetadata> columnMetadatas = AbstractSemiStructedReaderDescriptor
                .trans2ColumnMetadatas(structureCollectionMetadata);

        // streamName is appended last, matching where InnerDataListener writes the stream name.
        if (nameAsData) {
            ColumnMetadata columnMetadata = new GeneralColumnMetadata(
                    "streamName");
            columnMetadata.setType(DataTypeUtils.STRING_TYPE);
            columnMetadatas.add(columnMetadata);
        }
        return columnMetadatas;
    }

    @Override
    protected ColumnSetMetadata createOutputColumnSetMetadata()
    {
        GeneralColumnSetMetadata columnSetMetadata = new GeneralColumnSetMetadata(
                outputPort.getFlowDataType());
        // An empty column list is rejected with a localized IllegalArgumentException; with
        // nameAsData, the streamName column alone passes this check.
        if (columnSet != null && columnSet.size() > 0) {
            columnSetMetadata.getColumns().addAll(columnSet);
        } else {
            throw new IllegalArgumentException(OperatorsI18nMessageResource.format("01000999.msg", alias, new Object[0]));
        }
        return columnSetMetadata;
    }

    protected int innerOperate(String fromOpId, InputStreamEntry inputStreamEntry,
            ColumnSetMetadata columnSetMetadata)
    {
        // These steps must run in this order: the listener is attached before structure drives it,
        // and flush runs after, or the last partial batch would never be written.
        StructureDataFlatter dataFlatter = createDataFlatter();
        String streamName = null;
        // streamName stays null without nameAsData, which tells the listener not to add a stream
        // name value.
        if (nameAsData) {
            streamName = inputStreamEntry.getStreamName();
        }

        InnerDataListener dataListener = new InnerDataListener(streamName,
                getEngineContext().getRowBatchSize(),columnSetMetadata);

        dataFlatter.setDataListener(dataListener);

        EntityMap entityMap = loadData(inputStreamEntry);
        dataFlatter.structure(entityMap);
        dataListener.flush();
        // Returns the number of rows emitted for this entry, counted across all batches.
        return dataListener.getSize();
    }

    /**
     * Collects flattened records into PlRowSets of batchSize rows and writes each full set to the
     * output port; flush writes whatever remains.
     */
    protected class InnerDataListener
            implements DataListener<Pair<String, Object>>
    {
        protected int size = 0;

        protected String streamName;

        protected int batchSize = 0;

        protected ColumnSetMetadata columnSetMetadata;

        protected PlRowSet plRowSet;

        public InnerDataListener(String streamName, int batchSize,ColumnSetMetadata columnSetMetadata)
        {
            this.streamName = streamName;
            this.batchSize = batchSize;
            this.columnSetMetadata = columnSetMetadata;
        }

        @Override
        public void onData(Pair<String, Object> stringObjectPair)
        {
            // Only the list form is supported; a single pair is rejected.
            throw new UnsupportedOperationException("");
        }

        public void onData(List<Pair<String, Object>> list)
        {
            // A new row set is started lazily after each batch write and is named after the
            // operator.
            if (plRowSet == null) {
                plRowSet = new GeneralPlRowSet(name, columnSetMetadata);
            }

            // Values fill the row in list order. The list must not have more entries than there
            // are columns, less one when a stream name is added.
            Object[] row = new Object[plRowSet.getColumnSetMetadata()
                    .getColumns().size()];
            int i = 0;
            for (Pair<String, Object> pair : list) {
                row[i++] = pair.getValue();
            }
            if (streamName != null) {
                // The stream name goes right after the last value, which is the streamName column
                // when the list covers every mapped column.
                row[i] = streamName;
            }

            plRowSet.addRow(row);

            // A batch is written when it is exactly full. For example, batchSize 1000 and 2500
            // records give two writes here and leave 500 rows for flush. A batchSize of 0 or less
            // never matches, so every row waits for flush.
            if (plRowSet.getRowsCount() == batchSize) {
                // Without upstream input there is no watermark to pass on; otherwise the input
                // port's current watermark goes with the batch.
                if (getFrom().size() == 0) {
                    outputPort.write(plRowSet);
                }else {
                    outputPort.write(plRowSet, inputPort.getWaterMark());
                }
                plRowSet = null;
            }
            // Counts every row, including those already written, so getSize gives the total for
            // the entry.
            size++;
        }

        public void flush()
        {
            // Does nothing when no rows are pending, such as right after an exact batch write.
            if (plRowSet != null) {
                if (getFrom().size() == 0) {
                    outputPort.write(plRowSet);
                }else {
                    outputPort.write(plRowSet, inputPort.getWaterMark());
                }
                plRowSet = null;
            }
        }

        public int getSize()
        {
            return size;
        }
    }

    /**
     * Supplies the flattener that innerOperate uses; a new one is requested for each entry.
     */
    protected abstract StructureDataFlatter createDataFlatter();

    /**
     * Parses the entry's stream into the EntityMap that the flattener walks.
     */
    protected abstract EntityMap loadData(
            InputStreamEntry inputStreamEntry);
}

/*
 * Reads ORC files named by incoming stream entries and sends their rows downstream in batches. For
 * each entry, innerOperate builds a file system from the stream's data source and opens an ORC
 * reader. It then maps the result columns onto the file's column positions and pushes each decoded
 * row through InnerDataListener. The listener reshapes each row with packData, collects rows into
 * a row set, writes a batch whenever the engine's row batch size is reached, and flushes the
 * remainder at the end. The indexes field is shared state, so bindIndexes must run before any row
 * is packed, and it is rebuilt for every stream.
 */
package org.gardavan.oyez.op.reader.stream;

import java.util.List;

import org.apache.orc.Reader;
import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.brackets.util.BracketUtils;
import org.gardavan.datax.listener.DataListener;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.datax.util.OrcUtils;
import org.gardavan.sengee.exception.InterruptReadingException;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.opa.InputStreamEntry;
import org.gardavan.sengee.util.hadoop.EngineContextHadoopFileSystem;

@OpDefiner(name = "OrcReader", //
        type = "Reader", //
        version = "1.0", //
        portrait = "", //
        computionFramework = "oyez", //
        inputPorts = @Port(name = "streamIn", flowDataType = "/dataStream", connectionLimit = 1, option = false), //
        outputPorts = @Port(name = "dataOut", flowDataType = "/", option = false), //
        parameters = "<parameters></parameters>", //
        compoxes = {})
public class OrcReader extends AbstractFileReader {
    protected EngineContextHadoopFileSystem echfs = null;
    // Position i holds the ORC column index that feeds result column i; an empty array means rows
    // pass through in file order.
    protected int[] indexes;

    public OrcReader(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected int innerOperate(String fromOpId, InputStreamEntry inputStreamEntry,
            ColumnSetMetadata columnSetMetadata) {
        // Built from each stream's own data source.
        echfs = buildEngineContextFileSystem(inputStreamEntry.getStreamName());

        try {
            // Only the stream name is used from here on, because the data is loaded through echfs
            // by name rather than from this stream.
            inputStreamEntry.getInputStream().close();
            Reader reader = OrcUtils.loadReader(echfs, inputStreamEntry.getStreamName());
            // Indexes are bound for each stream, from its own file's column layout.
            bindIndexes(columnSetMetadata, OrcUtils.getColumnSetMetadata(reader));
            InnerDataListener innerDataListener = new InnerDataListener(inputStreamEntry.getStreamName());
            try {
                OrcUtils.loadData(reader, innerDataListener);
            } catch (InterruptReadingException e) {
                // reading was stopped because the engine is terminating
            }
            // This runs after a termination interrupt as well, so rows collected before the
            // interrupt are still written and counted.
            innerDataListener.flush();
            return innerDataListener.rowCount;
        } catch (Throwable t) {
            // Any failure, including one from closing the stream or opening the file, is rethrown
            // wrapped in OperationRuntimeException.
            throw new OperationRuntimeException(t);
        }
    }

    // Example: result columns [b, a] over ORC columns [a, b] give [1, 0], which is kept. Result
    // columns [a, b] give [0, 1], which checkIndexes collapses to empty. The collapse is tried
    // only when both column counts match.
    protected void bindIndexes(ColumnSetMetadata resultColumnSet, ColumnSetMetadata orcColumnSet) {
        indexes = new int[resultColumnSet.getColumns().size()];
        int i = 0;
        for (ColumnMetadata columnMetadata : resultColumnSet.getColumns()) {
            indexes[i++] = orcColumnSet.getColumnIndex(columnMetadata.getName());
        }
        if (indexes.length == orcColumnSet.getColumns().size()) {
            checkIndexes();
        }
    }

    // When the result columns are exactly the ORC file's columns in the same order, the mapping is replaced
    // by an empty array. packData treats that as pass-through. An empty result column set also
    // gives an empty array.
    protected void checkIndexes() {
        for (int i = 0; i < indexes.length; i++) {
            if (indexes[i] != i) {
                return;
            }
        }
        indexes = new int[0];
    }

    protected EngineContextHadoopFileSystem buildEngineContextFileSystem(String ufl) {
        String fsUrl = BracketUtils.getDataSourceUrl(ufl);
        // A broker registered for this data source URL takes precedence; otherwise the reader's
        // own fileBroker is used.
        UniformFileBroker fileBroker = (UniformFileBroker) getEngineContext().getProperty(fsUrl, "ecp.ds.handle");
        if (null == fileBroker) {
            fileBroker = this.fileBroker;
        }
        UflBrokerConfiguration brokerConfiguration = (UflBrokerConfiguration) getEngineContext().getProperty(fsUrl,
                "ecp.ds.configuration");
        return new EngineContextHadoopFileSystem(fileBroker, brokerConfiguration);
    }

    @Override
    protected String getEntityType(String streamName) {
        return "orc";
    }

    protected PlRowSet createRowSet() {
        return createRowSet(createOutputColumnSetMetadata());
    }

    // In the mapped branch, when nameAsData is set the last slot is reserved for the stream name.
    // For example, indexes [2, 0, 5] yield objects[2], objects[0] and then streamName, and the
    // third index is never read.
    protected Object[] packData(String streamName, Object[] objects) {
        if (indexes.length == 0) {
            if (nameAsData) {
                // In pass-through mode the file row is copied into an array one slot longer so the
                // stream name can be appended.
                Object[] row = new Object[objects.length + 1];
                System.arraycopy(objects, 0, row, 0, objects.length);
                row[objects.length] = streamName;
                return row;
            } else {
                return objects;
            }
        } else {
            Object[] row = new Object[indexes.length];
            int len = indexes.length;
            if (nameAsData) {
                --len;
            }
            for (int i = 0; i < len; ++i) {
                row[i] = objects[indexes[i]];
            }
            if (nameAsData) {
                row[len] = streamName;
            }
            return row;
        }
    }

    protected void writeOut(PlRowSet plRowSet) {
        // When the node has upstream connections, each batch carries the input port's watermark.
        if (getFrom().size() > 0) {
            outputPort.write(plRowSet, inputPort.getWaterMark());
        } else {
            outputPort.write(plRowSet);
        }
    }

    protected class InnerDataListener implements DataListener<Object[]> {
        protected String streamName;
        protected int rowCount = 0;
        protected PlRowSet plRowSet;

        public InnerDataListener(String streamName) {
            this.plRowSet = createRowSet();
            this.streamName = streamName;
        }

        @Override
        public void onData(Object[] objects) {
            // Termination is checked on every row. The exception aborts loadData, and innerOperate
            // catches it and goes on to flush.
            if (getEngineContext().isTermination()) {
                throw new InterruptReadingException("");
            }
            ++rowCount;
            plRowSet.addRow(packData(streamName, objects));
            // With a batch size of 1000, the 1000th row triggers a write, and a fresh row set then
            // starts collecting.
            if (plRowSet.getRowsCount() >= getEngineContext().getRowBatchSize()) {
                writeOut(plRowSet);
                plRowSet = createRowSet();
            }
        }

        public void onData(List<Object[]> objects) {
        }

        /**
         * This writes whatever row set is current, even one with no rows, and then starts a new
         * one.
         */
        public void flush() {
            writeOut(plRowSet);
            plRowSet = createRowSet();
        }
    }
}

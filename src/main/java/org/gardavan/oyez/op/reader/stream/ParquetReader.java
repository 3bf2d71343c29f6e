/*
 * Reads a Parquet stream as Avro GenericRecords and writes its rows downstream in batches.
 * innerOperate closes the incoming stream and registers a Hadoop file system built from the engine
 * context for the stream's data source. It then builds a Parquet reader and hands it, with an
 * InnerDataListener, to ParquetUtils.loadData, flushes the last batch and unregisters the file
 * system. The listener binds the column mapping in indexes from the first record, and packData
 * uses that mapping to reorder each row and optionally append the stream name. indexes is instance
 * state reset at the start of every call.
 */
package org.gardavan.oyez.op.reader.stream;

import java.io.IOException;
import java.util.List;

import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.avro.AvroParquetReader;
import org.apache.parquet.avro.AvroReadSupport;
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
import org.gardavan.sengee.datax.util.ParquetUtils;
import org.gardavan.sengee.exception.InterruptReadingException;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.opa.InputStreamEntry;
import org.gardavan.sengee.util.hadoop.EngineContextHadoopFileSystem;
import org.gardavan.sengee.util.hadoop.HadoopFileSystemUtils;

@OpDefiner(name = "ParquetReader", type = "Reader", version = "1.0", portrait = "", computionFramework = "oyez", inputPorts = {
        @Port(name = "streamIn", flowDataType = "/dataStream", connectionLimit = 1, option = false)}, outputPorts = {
        @Port(name = "dataOut", flowDataType = "/", option = false)}, parameters = "<parameters></parameters>", compoxes = {})
public class ParquetReader extends AbstractFileReader {
    // Maps each output column to its position in the file's record; null means not yet bound, and
    // an empty array means rows pass through in file order.
    protected int[] indexes;

    public ParquetReader(FlowNodeMetadata operatorMetadata,
                         FlowNode parent,
                         EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    protected int innerOperate(String fromOpId,
                               InputStreamEntry inputStreamEntry,
                               ColumnSetMetadata columnSetMetadata) {
        EngineContextHadoopFileSystem echfs = buildEngineContextFileSystem(inputStreamEntry.getStreamName());
        // Reset so the first record of this stream rebinds the mapping; a mapping left from an
        // earlier file with another schema would pick the wrong columns.
        indexes = null;
        InnerDataListener innerDataListener = new InnerDataListener(inputStreamEntry.getStreamName(), columnSetMetadata);
        try {
            // Only the stream's name is used from here on, because the file is reopened through
            // Hadoop by its path.
            inputStreamEntry.getInputStream().close();
            // The file system stays registered only while reading; the finally block removes it
            // even when reading fails.
            HadoopFileSystemUtils.addFileSystem(echfs.getFileSystem());
            org.apache.parquet.hadoop.ParquetReader<GenericRecord> parquetReader = buildReader(echfs, inputStreamEntry.getStreamName());
            ParquetUtils.loadData(parquetReader, innerDataListener);
            // Writes whatever is buffered, even an empty set, for example when 2000 rows with a
            // batch size of 1000 were already written in full batches.
            innerDataListener.flush();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            HadoopFileSystemUtils.removeFileSystem(echfs.getFileSystem());
        }
        // The result is the number of records read, not the number of batches written.
        return innerDataListener.rowCount;
    }

    protected org.apache.parquet.hadoop.ParquetReader<GenericRecord> buildReader(EngineContextHadoopFileSystem echfs, String streamName) {
        Path realPath = echfs.toRealPath(streamName);
        try {
            return AvroParquetReader.builder(new AvroReadSupport(), realPath).withConf(new Configuration()).build();
        } catch (IOException e) {
            throw new OperationRuntimeException(e);
        }
    }

    // Looks up each result column by name in the record's schema, so result columns (b, a) over
    // file columns (a, b) give [1, 0]. The identity check only runs when the counts match.
    protected void bindIndexes(ColumnSetMetadata resultColumnSet, ColumnSetMetadata parquetColumnSet) {
        indexes = new int[resultColumnSet.getColumns().size()];
        int i = 0;
        for (ColumnMetadata columnMetadata : resultColumnSet.getColumns()) {
            indexes[i++] = parquetColumnSet.getColumnIndex(columnMetadata.getName());
        }
        if (indexes.length == parquetColumnSet.getColumns().size()) {
            checkIndexes();
        }
    }

    // An identity mapping of all the file's columns is replaced by an empty array, so rows are
    // passed through as read.
    protected void checkIndexes() {
        // [0, 1, 2] for a three-column file becomes empty, while [1, 0] stops at the first entry
        // and is kept.
        for (int i = 0; i < indexes.length; i++) {
            if (indexes[i] != i) {
                return;
            }
        }
        indexes = new int[0];
    }

    protected EngineContextHadoopFileSystem buildEngineContextFileSystem(String ufl) {
        String fsUrl = BracketUtils.getDataSourceUrl(ufl);
        // A broker stored in the engine context for this data source URL takes precedence over the
        // reader's own fileBroker.
        UniformFileBroker fileBroker = (UniformFileBroker) getEngineContext().getProperty(fsUrl, "ecp.ds.handle");
        if (fileBroker == null) {
            fileBroker = this.fileBroker;
        }
        UflBrokerConfiguration brokerConfiguration = (UflBrokerConfiguration) getEngineContext().getProperty(fsUrl, "ecp.ds.configuration");
        return new EngineContextHadoopFileSystem(fileBroker, brokerConfiguration);
    }

    protected String getEntityType(String name) {
        return "parquet";
    }

    // Counts the records it receives and buffers their packed rows in plRowSet until a batch is
    // full.
    protected class InnerDataListener implements DataListener<GenericRecord> {
        protected String streamName;
        protected int rowCount = 0;
        protected ColumnSetMetadata columnSetMetadata;
        protected PlRowSet plRowSet = createRowSet();

        public InnerDataListener(String streamName, ColumnSetMetadata columnSetMetadata) {
            this.streamName = streamName;
            this.columnSetMetadata = columnSetMetadata;
        }

        @Override
        public void onData(GenericRecord record) {
            if (getEngineContext().isTermination()) {
                // Ends the read at the next record once the engine is terminating.
                throw new InterruptReadingException("");
            }
            // A null mapping means no record of this stream has been seen yet, so the mapping is
            // built from the first record's schema and reused for every later row of the stream.
            if (indexes == null) {
                ColumnSetMetadata recordColumnSetMetadata = ParquetUtils.getColumnSetMetadata(record);
                bindIndexes(columnSetMetadata, recordColumnSetMetadata);
            }
            rowCount++;
            plRowSet.addRow(packData(streamName, record));
            // With a batch size of 1000, the 1000th buffered row triggers a write, and a fresh row
            // set takes its place.
            if (plRowSet.getRowsCount() >= getEngineContext().getRowBatchSize()) {
                writeOut(plRowSet);
                plRowSet = createRowSet();
            }
        }

        public void onData(List<GenericRecord> records) {
        }

        public void flush() {
            writeOut(plRowSet);
            plRowSet = createRowSet();
        }
    }

    protected PlRowSet createRowSet() {
        return createRowSet(createOutputColumnSetMetadata());
    }

    // With nameAsData, the last entry of indexes is skipped and that slot holds the stream name,
    // so indexes [2, 0, 5] gives {objects[2], objects[0], streamName}.
    protected Object[] packData(String streamName, GenericRecord record) {
        Object[] objects = ParquetUtils.readRow(record);
        if (0 == indexes.length) {
            if (nameAsData) {
                // Assumes readRow returns one value per schema field, leaving one extra slot for
                // the name.
                Object[] row = new Object[record.getSchema().getFields().size() + 1];
                System.arraycopy(objects, 0, row, 0, objects.length);
                row[objects.length] = streamName;
                return row;
            }
            return objects;
        }
        Object[] row = new Object[indexes.length];
        int len = indexes.length;
        if (nameAsData) {
            len--;
        }
        for (int i = 0; i < len; i++) {
            row[i] = objects[indexes[i]];
        }
        if (nameAsData) {
            row[len] = streamName;
        }
        return row;
    }

    protected void writeOut(final PlRowSet plRowSet) {
        // When the node has upstream connections, the batch carries the input port's watermark.
        if (getFrom().size() > 0) {
            outputPort.write(plRowSet, inputPort.getWaterMark());
        } else {
            outputPort.write(plRowSet);
        }
    }
}

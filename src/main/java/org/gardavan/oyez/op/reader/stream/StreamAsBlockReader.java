/*
 * Reads each incoming stream whole into memory and emits it as a single-row block on the output
 * port. trans2InputStreamEntry unpacks an input row into an InputStreamEntry, and innerOperate
 * reads its bytes, builds the row in binary or text form and writes it at once. The readMode
 * parameter picks the form, and presetAttributes must run before createOutputColumnSetMetadata
 * because the block metadata depends on that choice.
 */
package org.gardavan.oyez.op.reader.stream;

import java.io.InputStream;
import java.util.Map;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.BaseStreamReaderOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;
import org.gardavan.sengee.opa.InputStreamEntry;
import org.gardavan.util.io.InputStreamUtils;

@OpDefiner(name = "StreamAsBlockReader", type = "Reader", version = "1.0", portrait = "", computionFramework = "oyez", inputPorts = {
        @Port(name = "streamIn", flowDataType = "/dataStream", connectionLimit = 1, option = false) }, outputPorts = {
                @Port(name = "blockOut", flowDataType = "/streamBlock", option = true) }, parameters = "", compoxes = {})
public class StreamAsBlockReader extends BaseStreamReaderOperator {

    // Equals 67,108,864 bytes (64 MiB).
    public static int DEFAULT_BUFFER_SIZE = 64 * 1024 * 1024;
    // True unless readMode is "txt"; decides both the block value type and the output metadata.
    protected boolean binMode = true;
    // Passed unchanged to InputStreamUtils.readInputStream as the read limit; -1 when the
    // parameter is absent.
    protected int dataSizeLimit = -1;

    public StreamAsBlockReader(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected InputStreamEntry getInputStreamEntry() {
        return null;
    }

    @Override
    protected InputStreamEntry trans2InputStreamEntry(Object[] row) {
        // Input rows are positional: name, stream, size, last-modified time, owner and metadata
        // map at indexes 0 to 5.
        InputStreamEntry inputStreamEntry = new InputStreamEntry((String) row[0]);
        inputStreamEntry.setInputStream(((InputStream) row[1]));
        // Size and time are parsed from their string forms, so a Long or a numeric string both
        // work; a null leaves the entry's field unset.
        if (row[2] != null) {
            inputStreamEntry.setStreamSize(Long.valueOf(row[2].toString()));
        }
        if (row[3] != null) {
            inputStreamEntry.setLastModifiedTime(Long.valueOf(row[3].toString()));
        }
        inputStreamEntry.setOwner((String) row[4]);
        inputStreamEntry.setStreamMetas((Map) row[5]);
        return inputStreamEntry;
    }

    @Override
    protected String getEntityType(String streamName) {
        return null;
    }

    @Override
    protected int innerOperate(String entityNo, InputStreamEntry inputStreamEntry,
            ColumnSetMetadata columnSetMetadata) {
        // A new row set per stream, so each stream becomes its own one-row write.
        PlRowSet rowSet = createRowSet(columnSetMetadata);
        try {
            // The stream is read into memory as a single block, bounded by dataSizeLimit.
            byte[] data = InputStreamUtils.readInputStream(inputStreamEntry.getInputStream(), dataSizeLimit);
            Object[] row = null;
            // In binary mode the length column is the byte count.
            if (binMode) {
                row = new Object[] { inputStreamEntry.getStreamName(), data, data.length,
                        inputStreamEntry.getLastModifiedTime(), inputStreamEntry.getOwner(),
                        inputStreamEntry.getStreamMetas() };
            } else {
                // Text mode decodes with the charset from the stream metadata, falling back to
                // utf-8; the length is then in chars, so a UTF-8 "é" counts 1 here but 2 bytes in
                // binary mode.
                String charset = (String) inputStreamEntry.getStreamMeta(SengeeOperatorConstants.STREAM_META_CHARSET, "utf-8");
                String t = new String(data, charset);
                row = new Object[] { inputStreamEntry.getStreamName(), t, t.length(),
                                 inputStreamEntry.getLastModifiedTime(), inputStreamEntry.getOwner(),
                                 inputStreamEntry.getStreamMetas() };
            }
            rowSet.addRow(row);
            outputPort.write(rowSet);
            // Reports one row emitted for this stream.
            return 1;
        } catch (Throwable t) {
            throw new OperationRuntimeException(
                    String.format("Read stream '%s' failed!", inputStreamEntry.getStreamName()), t);
        }
    }

    @Override
    protected ColumnSetMetadata createOutputColumnSetMetadata() {
        return ColumnSetMetadataLibrary.createBlockMetadata(binMode);
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        // Only "txt", in any letter case, switches to text; any other value keeps binary mode.
        String readMode = parameters.getParameterValue("readMode", "bin");
        if (readMode.equalsIgnoreCase("txt")) {
            binMode = false;
        } 
        this.dataSizeLimit = parameters.getParameterValueAsInt("dataSizeLimit", -1);
    }

    @Override
    protected void buildFeatureStates() {
    }

    @Override
    protected void operatorInitialize() {
    }

    @Override
    protected void operatorDestroy() {
    }

}

/*
 * Base for operators that convert streams. It reads a configured target format and turns
 * six-column input rows (name, stream, size, last-modified time, owner, metadata map) into
 * InputStreamEntry objects. Subclasses produce converted streams and emit each one as a single row
 * in the same layout through writeOut. The lifecycle and feature-state hooks do nothing here.
 */
package org.gardavan.oyez.op.input.convertor;

import java.io.InputStream;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.BaseStreamReaderOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;
import org.gardavan.sengee.opa.InputStreamEntry;
import org.gardavan.util.io.PathUtils;

public abstract class AbstractStreamConvertor extends BaseStreamReaderOperator {

    /**
     * Set from the "targetFormat" parameter in presetAttributes and stays null until that runs.
     */
    protected String targetFormat;

    public AbstractStreamConvertor(FlowNodeMetadata operatorMetadata,
            FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        targetFormat = parameters.getParameterValue("targetFormat");
    }

    @Override
    protected void operatorInitialize() {
    }

    @Override
    protected void operatorDestroy() {
    }

    @Override
    protected ColumnSetMetadata createOutputColumnSetMetadata() {
        return ColumnSetMetadataLibrary.createDataStreamMetadata();
    }

    @Override
    protected InputStreamEntry getInputStreamEntry() {
        // Supplies no entry of its own, so entries here are built from input rows by
        // trans2InputStreamEntry.
        return null;
    }

    @Override
    protected InputStreamEntry trans2InputStreamEntry(Object[] data) {
        // Row positions match the layout writeOut produces: 0 name, 1 stream, 2 size, 3
        // last-modified time, 4 owner, 5 metadata map.
        InputStreamEntry inputStreamEntry = new InputStreamEntry(
                (String) data[0]);
        inputStreamEntry.setInputStream((InputStream) data[1]);
        // Parsed through toString, so an Integer, Long or numeric string all work: Integer 2048
        // becomes 2048L. A null value leaves the entry's own default, and a non-numeric value
        // throws NumberFormatException.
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

    /**
     * A null or empty name gives null; any other name gives whatever extension PathUtils extracts.
     */
    protected String getEntityType(String fileName) {
        if (StringUtils.isEmpty(fileName)) {
            return null;
        }
        return PathUtils.getFileNameExtension(fileName);
    }

    @Override
    protected void buildFeatureStates() {
    }

    protected void writeOut(String streamName, InputStream convertedStream,
            int streamSize, InputStreamEntry inputStreamEntry,
            ColumnSetMetadata outputColumnSetMetadata) {
        PlRowSet rowSet = new GeneralPlRowSet(outputPort.getName(),
                outputColumnSetMetadata);
        Object[] row = new Object[6];
        row[0] = streamName;
        row[1] = convertedStream;
        // Boxed as an Integer, which trans2InputStreamEntry still reads back through its toString
        // parse.
        row[2] = streamSize;
        row[3] = inputStreamEntry.getLastModifiedTime();
        row[4] = inputStreamEntry.getOwner();
        row[5] = inputStreamEntry.getStreamMetas();
        rowSet.addRow(row);
        // When there are upstream nodes, the input port's watermark goes out with the row set; a
        // node with none writes the row set alone.
        if (getFrom().size() > 0) {
            outputPort.write(rowSet, inputPort.getWaterMark());
        } else {
            outputPort.write(rowSet);
        }
    }

}

/*
 * Sends a single image through the Python template pipeline inherited from AbstractPtePipeline.
 * readData takes the row set the parent reads from a port, pulls the stream name and InputStream
 * from its first row, and returns a two-element [name, content] array with the stream read to the
 * end. createOutputColumnSetMetadata declares the fixed stream-classification output layout.
 */
package org.gardavan.oyez.op.moo.classification.img;

import java.io.IOException;
import java.io.InputStream;

import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.moo.AbstractPtePipeline;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.util.MooColumnSetMetadataLibrary;
import org.gardavan.util.io.InputStreamUtils;

public class PythonTemplateImageClassification extends AbstractPtePipeline {

    public PythonTemplateImageClassification(FlowNodeMetadata operatorMetadata,
                                             FlowNode parent,
                                             EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    protected ColumnSetMetadata createOutputColumnSetMetadata(
            ColumnSetMetadata columnSetMetadata) {
        return MooColumnSetMetadataLibrary.createStreamClassificationMetadata();
    }

    @Override
    public Object readData(String portName) {
        PlRowSet plRowSet = (PlRowSet) super.readData(portName);
        // A null row set is passed straight back as null.
        if (plRowSet == null) {
            return null;
        }

        // Only row 0 is used: column 0 holds the stream name, and column 1 must hold an
        // InputStream or the cast fails.
        Object[] row = plRowSet.getRow(0);
        InputStream is = (InputStream) row[1];
        try {
            Object[] result = new Object[2];
            result[0] = row[0];
            result[1] = InputStreamUtils.readInputStream(is, -1);
            return result;
        } catch (IOException e) {
            // The stream name goes into the message so a failed read can be traced to its input.
            throw new OperationRuntimeException(String.format("Read stream '%s' failed!", row[0]), e);
        }
    }
}

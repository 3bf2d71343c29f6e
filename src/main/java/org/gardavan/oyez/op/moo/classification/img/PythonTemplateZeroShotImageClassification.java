/*
 * Prepares a single image for the Python template zero-shot pipeline inherited from
 * AbstractPtePipeline. readData unwraps the row set the parent returns for a port, takes the name
 * and InputStream from its first row, reads that stream fully and returns the pair as [name,
 * content]. The output layout is the fixed stream-classification metadata, whatever the input
 * columns are.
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

public class PythonTemplateZeroShotImageClassification extends AbstractPtePipeline {

    public PythonTemplateZeroShotImageClassification(FlowNodeMetadata operatorMetadata,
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
        // When the parent yields no row set, null is returned and nothing is read.
        if (plRowSet == null) {
            return null;
        }

        // Later rows of the set are ignored; column 1 of row 0 must be an InputStream or the cast
        // throws ClassCastException.
        Object[] row = plRowSet.getRow(0);
        InputStream is = (InputStream) row[1];
        try {
            Object[] result = new Object[2];
            result[0] = row[0];
            result[1] = InputStreamUtils.readInputStream(is, -1);
            return result;
        } catch (IOException e) {
            // The read failure is rethrown unchecked with the stream name, e.g. "Read stream
            // 'img1' failed!".
            throw new OperationRuntimeException(String.format("Read stream '%s' failed!", row[0]), e);
        }
    }
}

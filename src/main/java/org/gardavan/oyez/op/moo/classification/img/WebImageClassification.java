/*
 * Base class for classifying images through a web service. request sends the prepared HTTP call
 * with doRequest and lets the subclass's extractClassifications turn the response into category
 * rows. It maps each category row through toRow into a three-column stream-classification row,
 * keyed by the input row's column 0, and writes the set to the output port. Subclasses supply only
 * the response parsing; the output layout is fixed.
 */
package org.gardavan.oyez.op.moo.classification.img;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.moo.AbstractMooWeb;
import org.gardavan.sengee.exception.SengeeRuntimeException;
import org.gardavan.sengee.op.util.MooColumnSetMetadataLibrary;

public abstract class WebImageClassification extends AbstractMooWeb {
    public WebImageClassification(FlowNodeMetadata operatorMetadata,
                                  FlowNode parent,
                                  EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    protected ColumnSetMetadata createOutputColumnSetMetadata(
            ColumnSetMetadata columnSetMetadata) {
        return MooColumnSetMetadataLibrary.createStreamClassificationMetadata();
    }

    @Override
    protected void request(HttpUriRequest httpUriRequest,
                           ColumnSetMetadata columnSetMetadata, Object[] inputRow,
                           Map<String, Object> requestParams) {
        // Built from the same stream-classification layout that createOutputColumnSetMetadata
        // declares, so written rows match the declared output.
        PlRowSet outSet = createRowSet(MooColumnSetMetadataLibrary.createStreamClassificationMetadata());
        try {
            Object response = doRequest(requestUrl, httpUriRequest);
            List<Object[]> categories = extractClassifications(response);
            for (Object[] category : categories) {
                outSet.addRow(toRow((String) inputRow[0], category));
            }
        } catch (IOException e) {
            // An IOException from the call is rethrown unchecked, so nothing is written for that
            // input row.
            throw new SengeeRuntimeException(e);
        }
        // One row set is written per input row, carrying the input port's current watermark.
        outputPort.write(outSet, inputPort.getWaterMark());
    }

    protected abstract List<Object[]> extractClassifications(Object response);

    /**
     * Column 0 is the stream name and columns 1 and 2 copy the first two fields of a category row,
     * e.g. name "cam1" with {"a", 0.9} gives ["cam1", "a", 0.9].
     */
    protected Object[] toRow(String streamName, Object[] row) {
        Object[] outRow = new Object[3];
        outRow[0] = streamName;
        outRow[1] = row[0];
        outRow[2] = row[1];
        return outRow;
    }
}

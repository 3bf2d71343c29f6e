/*
 * Base for operators that classify audio through a web endpoint. For each row, request sends the
 * prepared HTTP request through doRequest and has the subclass turn the response into category
 * arrays via extractClassifications. Each category becomes one output row tagged with the input
 * stream name, and the whole set is written to the output port with the input port's watermark.
 */
package org.gardavan.oyez.op.moo.classification.audio;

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

public abstract class WebAudioClassification extends AbstractMooWeb {

    public WebAudioClassification(FlowNodeMetadata operatorMetadata,
            FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    protected ColumnSetMetadata createOutputColumnSetMetadata(
            ColumnSetMetadata columnSetMetadata) {
        return MooColumnSetMetadataLibrary
                .createStreamClassificationMetadata();
    }

    @Override
    protected void request(HttpUriRequest httpUriRequest,
            ColumnSetMetadata columnSetMetadata, Object[] row,
            Map<String, Object> requestParams) {
        // A fresh row set is built per input row, so each input row produces exactly one write,
        // even when there are no categories.
        PlRowSet outSet = createRowSet(
                MooColumnSetMetadataLibrary.createStreamClassificationMetadata());
        try {
            Object response = doRequest(requestUrl, httpUriRequest);
            List<Object[]> categories = extractClassifications(response);
            for (Object[] category : categories) {
                outSet.addRow(toRow((String) row[0], category));
            }
        } catch (IOException e) {
            // HTTP I/O failures stop processing as an unchecked runtime error; nothing is written
            // for that row.
            throw new SengeeRuntimeException(e);
        }
        outputPort.write(outSet, inputPort.getWaterMark());
    }

    protected abstract List<Object[]> extractClassifications(Object response);

    /**
     * Expects category arrays with at least two elements; for example, stream "a.wav" and category
     * {"speech", 0.9} give the row {"a.wav", "speech", 0.9}, and any elements after index 1 are
     * dropped.
     */
    protected Object[] toRow(String streamName, Object[] row) {
        Object[] outRow = new Object[3];
        outRow[0] = streamName;
        outRow[1] = row[0];
        outRow[2] = row[1];
        return outRow;
    }
}

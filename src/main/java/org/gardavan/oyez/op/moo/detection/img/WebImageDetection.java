/*
 * Base class for image detection operators backed by a web service; subclasses only parse the
 * response. request sends the prepared HTTP request to requestUrl through doRequest and hands the
 * raw response to extractDetections. It then turns each detection into an output row tagged with
 * the stream name from the input row's first column. The whole row set is written once with the
 * input port's watermark.
 */
package org.gardavan.oyez.op.moo.detection.img;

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
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;
import org.gardavan.sengee.opa.StreamContentType;

/**
 * 基于WEB服务模型的图像检测算子
 *
 */
public abstract class WebImageDetection extends AbstractMooWeb {

    public WebImageDetection(FlowNodeMetadata operatorMetadata, FlowNode parent,
                             EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        return ColumnSetMetadataLibrary.createD2RegionFeatureMetadata(StreamContentType.TEXT);
    }

    @Override
    protected void request(HttpUriRequest httpUriRequest, ColumnSetMetadata columnSetMetadata,
                           Object[] objects, Map<String, Object> requestParams) {
        // A new row set is created for every request, using the same schema that
        // createOutputColumnSetMetadata reports.
        PlRowSet outSet = createRowSet(ColumnSetMetadataLibrary
                .createD2RegionFeatureMetadata(StreamContentType.TEXT));
        try {
            Object response = doRequest(requestUrl, httpUriRequest);
            List<Object[]> detections = extractDetections(response);
            for (Object[] detection : detections) {
                // Each detection gives one output row, so an empty list writes an empty row set.
                outSet.addRow(toRow((String) objects[0], detection));
            }
        } catch (IOException e) {
            // An I/O failure is rethrown unchecked before anything is written to the output port.
            throw new SengeeRuntimeException(e);
        }
        outputPort.write(outSet, inputPort.getWaterMark());
    }

    /**
     * Each returned array must hold at least six elements, because toRow copies indexes 0 to 5.
     */
    protected abstract List<Object[]> extractDetections(Object response);

    /**
     * Lays out eight slots: slot 0 is the stream name, slots 1 to 6 copy detection elements 0 to
     * 5, and slot 7 stays null. For example, "s1" with {a,b,c,d,e,f} gives
     * {"s1",a,b,c,d,e,f,null}.
     */
    protected Object[] toRow(String streamName, Object[] row) {
        Object[] outRow = new Object[8];
        outRow[0] = streamName;
        outRow[1] = row[0];
        outRow[2] = row[1];
        outRow[3] = row[2];
        outRow[4] = row[3];
        outRow[5] = row[4];
        outRow[6] = row[5];
        return outRow;
    }
}

/*
 * Abstract operator that sends one HTTP request per input row to an image-segmentation service and
 * writes one output row per segment found. The subclass parses each response into arrays of [r0,
 * r1, base64 segment]. toRow turns each into [stream name, r0, r1, decoded bytes], with the stream
 * name taken from column 0 of the input row. All rows for one request are written together with
 * the input port's watermark.
 */
package org.gardavan.oyez.op.moo.segmentation.img;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.client.methods.HttpUriRequest;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.moo.AbstractMooWeb;
import org.gardavan.sengee.exception.SengeeRuntimeException;
import org.gardavan.sengee.op.util.MooColumnSetMetadataLibrary;

/**
 * web图像分割
 */
public abstract class WebImageSegmentation extends AbstractMooWeb
{

    public WebImageSegmentation(FlowNodeMetadata operatorMetadata,
            FlowNode parent, EngineContext engineContext)
    {
        super(operatorMetadata, parent, engineContext);
    }

    protected ColumnSetMetadata createOutputColumnSetMetadata(
            ColumnSetMetadata columnSetMetadata)
    {
        return MooColumnSetMetadataLibrary.createImageSegmentationMetadata();
    }

    @Override
    protected void request(HttpUriRequest httpUriRequest,
            ColumnSetMetadata columnSetMetadata, Object[] objects,
            Map<String, Object> requestParams)
    {
        PlRowSet outSet = createRowSet(
                MooColumnSetMetadataLibrary.createImageSegmentationMetadata());

        try {
            Object response = this.doRequest(requestUrl, httpUriRequest);
            // An empty list of segments still writes an empty row set.
            List<Object[]> segmentations = this.extractSegmentations(response);

            for (Object[] segmentation : segmentations) {
                // Column 0 of the input row must be a String; it becomes the stream name on every
                // segment row.
                outSet.addRow(toRow((String) objects[0], segmentation));
            }
        }
        catch (IOException e) {
            // IOExceptions from the request are wrapped as unchecked exceptions, so no partial
            // output is written.
            throw new SengeeRuntimeException(e);
        }

        outputPort.write(outSet, inputPort.getWaterMark());
    }

    /**
     * 分割结果提取，其中segment为base64编码
     * 
     * @param response
     * @return
     */
    protected abstract List<Object[]> extractSegmentations(Object response);

    /**
     * 将一条分割结果 [r0, r1, segment(base64)] 转为 [streamName, r0, r1,
     * segment(解码后)]
     * 
     * @param streamName
     * @param row
     * @return
     */
    protected Object[] toRow(String streamName, Object[] row)
    {
        Object[] outRow = new Object[4];
        outRow[0] = streamName;
        outRow[1] = row[0];
        outRow[2] = row[1];
        // row[2] must be a String. Example: "AQI=" decodes to the two bytes 1 and 2.
        outRow[3] = Base64.decodeBase64((String)row[2]);
        return outRow;
    }
}

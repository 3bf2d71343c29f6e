/*
 * Base class for image embedding operators backed by a web service. request sends the prepared
 * HTTP request to requestUrl and asks the subclass's extractEmbeddings for a single float vector
 * from the response. It writes that vector as one row, {stream name, vector}, with the input
 * port's watermark.
 */
package org.gardavan.oyez.op.moo.embedding.img;

import java.io.IOException;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.moo.AbstractMooWeb;
import org.gardavan.sengee.exception.SengeeRuntimeException;
import org.gardavan.sengee.op.util.MooColumnSetMetadataLibrary;

/**
 * 基于WEB服务模型的图像向量化算子
 *
 *
 */
public abstract class WebImageEmbedding extends AbstractMooWeb {

    public WebImageEmbedding(FlowNodeMetadata operatorMetadata, FlowNode parent,
                             EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        return MooColumnSetMetadataLibrary.createStreamEmbeddingMetadata(1,
                DataTypeUtils.FLOAT_TYPE);
    }

    @Override
    protected void request(HttpUriRequest httpUriRequest, ColumnSetMetadata columnSetMetadata,
                           Object[] objects, Map<String, Object> requestParams) {
        // A fresh row set per request, with the same schema that createOutputColumnSetMetadata
        // returns.
        PlRowSet outSet = createRowSet(MooColumnSetMetadataLibrary
                .createStreamEmbeddingMetadata(1, DataTypeUtils.FLOAT_TYPE));
        try {
            Object response = doRequest(requestUrl, httpUriRequest);
            float[] embeddings = extractEmbeddings(response);
            // Exactly one row per request. objects[0] is cast to String, so the first input column
            // must hold the stream name.
            outSet.addRow(toRow((String) objects[0], embeddings));
        } catch (IOException e) {
            // An I/O failure is rethrown unchecked, and nothing is written for this request.
            throw new SengeeRuntimeException(e);
        }
        outputPort.write(outSet, inputPort.getWaterMark());
    }

    /**
     * Must turn the whole service response into one vector for the stream.
     */
    protected abstract float[] extractEmbeddings(Object response);

    protected Object[] toRow(String streamName, float[] embeddings) {
        // Two columns: the stream name and the vector array itself, stored without copying.
        Object[] outRow = new Object[2];
        outRow[0] = streamName;
        outRow[1] = embeddings;
        return outRow;
    }
}

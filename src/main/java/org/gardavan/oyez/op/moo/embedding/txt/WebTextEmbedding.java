/*
 * Base class for text embedding operators backed by a web service. presetAttributes reads the id
 * and text column names, and the parent hook preBindColumnSetMetadata resolves them to indexes in
 * the input metadata. request sends the prepared HTTP request and passes the response first to
 * reportBankSlip, then to extractEmbeddings. It writes one row per returned vector, each labelled
 * with the current input row's id, then emits the row set with the input port's watermark.
 */
package org.gardavan.oyez.op.moo.embedding.txt;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.moo.AbstractMooWeb;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.exception.SengeeRuntimeException;
import org.gardavan.sengee.op.util.MooColumnSetMetadataLibrary;

/**
 * 基于WEB服务模型的文本向量化算子
 *
 */
public abstract class WebTextEmbedding extends AbstractMooWeb {

    protected String idColumn;
    /**
     * Stays -1 until preBindColumnSetMetadata finds the column.
     */
    protected int idColumnIndex = -1;
    protected String columnName;
    protected int columnIndex = -1;

    public WebTextEmbedding(FlowNodeMetadata operatorMetadata, FlowNode parent,
                            EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        return MooColumnSetMetadataLibrary.createTextEmbeddingMetadata(1,
                DataTypeUtils.FLOAT_TYPE);
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        super.presetAttributes(groupParameter);
        idColumn = parameters.getParameterValue("idColumn");
        columnName = parameters.getParameterValue("columnName");
    }

    @Override
    protected void request(HttpUriRequest httpUriRequest, ColumnSetMetadata columnSetMetadata,
                           Object[] objects, Map<String, Object> requestParams) {
        // A new row set is created for every request, with the same schema as
        // createOutputColumnSetMetadata.
        PlRowSet outSet = createRowSet(MooColumnSetMetadataLibrary
                .createTextEmbeddingMetadata(1, DataTypeUtils.FLOAT_TYPE));
        try {
            Object response = doRequest(requestUrl, httpUriRequest);
            // Runs before extraction on the same response object; if it throws, nothing is written
            // for this request.
            reportBankSlip(response);
            List<float[]> embeddingList = extractEmbeddings(response);
            for (float[] embeddings : embeddingList) {
                // Every vector from one response gets the same id. For example, three vectors give
                // three rows with the id taken from objects[idColumnIndex].
                outSet.addRow(toRow((String) objects[idColumnIndex], embeddings));
            }
        } catch (IOException e) {
            // An I/O failure is rethrown unchecked, and no output is written.
            throw new SengeeRuntimeException(e);
        }
        // Written even when extractEmbeddings returns an empty list.
        outputPort.write(outSet, inputPort.getWaterMark());
    }

    /**
     * Gets the raw response before extractEmbeddings does; what it records is left to subclasses.
     */
    protected abstract void reportBankSlip(Object response);

    protected abstract List<float[]> extractEmbeddings(Object response);

    @Override
    protected void preBindColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        idColumnIndex = columnSetMetadata.getColumnIndex(idColumn);
        if (idColumnIndex == -1) {
            throw new OperationRuntimeException(String.format(
                    "There is no column named '%s'!", idColumn));
        }
        columnIndex = columnSetMetadata.getColumnIndex(columnName);
        if (columnIndex == -1) {
            throw new OperationRuntimeException(String.format(
                    "There is no column named '%s'!", columnName));
        }
    }

    /**
     * Two columns: the text id and the vector array, stored without copying.
     */
    protected Object[] toRow(String textId, float[] embeddings) {
        Object[] outRow = new Object[2];
        outRow[0] = textId;
        outRow[1] = embeddings;
        return outRow;
    }
}

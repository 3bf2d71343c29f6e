/*
 * Summarizes text through a web service, and subclasses decide how summaries are taken from the
 * response. presetAttributes reads the id and text column names, and preBindColumnSetMetadata
 * turns them into indexes for the incoming schema. request takes one input row, sends the prepared
 * HTTP request, and writes each returned summary as an id and summary row with the input port's
 * watermark.
 */
package org.gardavan.oyez.op.moo.summarization.txt;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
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

public abstract class WebTextSummarization extends AbstractMooWeb {
    protected String idColumn;
    /**
     * Stays -1 until preBindColumnSetMetadata runs; toRow reads the id through it.
     */
    protected int idColumnIndex = -1;
    protected String columnName;
    protected int columnIndex = -1;

    public WebTextSummarization(FlowNodeMetadata operatorMetadata,
                                FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    protected ColumnSetMetadata createOutputColumnSetMetadata(
            ColumnSetMetadata columnSetMetadata) {
        return MooColumnSetMetadataLibrary.createText2TextMetadata();
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        super.presetAttributes(groupParameter);

        idColumn = parameters.getParameterValue("idColumn");
        columnName = parameters.getParameterValue("columnName");
    }

    /**
     * One output row is added per returned summary, and each row carries the same input id. For
     * example, two summaries for id 7 give (7, s1) and (7, s2). The row set is written even when
     * no summary came back, and an IOException is wrapped in SengeeRuntimeException.
     */
    @Override
    protected void request(HttpUriRequest httpUriRequest,
                           ColumnSetMetadata columnSetMetadata, Object[] objects,
                           Map<String, Object> requestParams) {
        PlRowSet outSet = createRowSet(MooColumnSetMetadataLibrary
                .createText2TextMetadata());
        try {
            Object response = doRequest(requestUrl, httpUriRequest);
            List<String> summarizations = extractSummarizations(response);
            for (String summarization : summarizations) {
                outSet.addRow(toRow(objects, summarization));
            }
        } catch (IOException e) {
            throw new SengeeRuntimeException(e);
        }

        outputPort.write(outSet, inputPort.getWaterMark());
    }

    /**
     * Both columns must exist in the incoming schema. The id column is checked first, so when both
     * are missing the error names idColumn.
     */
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
     * May return any number of summaries; request emits them in list order.
     */
    protected abstract List<String> extractSummarizations(Object response);

    /**
     * The id is copied from the input row without a cast, so it keeps its original type in the
     * output.
     */
    protected Object[] toRow(Object[] row, String summarization) {
        Object[] outRow = new Object[2];
        outRow[0] = row[idColumnIndex];
        outRow[1] = summarization;
        return outRow;
    }
}

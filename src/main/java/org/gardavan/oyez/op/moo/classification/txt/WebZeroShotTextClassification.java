/*
 * Classifies the text in each input row through a web request and emits one output row per
 * category in the response, each tagged with the input row's id. Subclasses supply
 * extractClassifications, which turns the raw response into category arrays. presetAttributes
 * reads the id and text column names from parameters. preBindColumnSetMetadata must then resolve
 * them to indices before request runs, because request reads the id cell by that index.
 */
package org.gardavan.oyez.op.moo.classification.txt;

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

public abstract class WebZeroShotTextClassification extends AbstractMooWeb {

    protected String idColumn;
    /**
     * Stays -1 until preBindColumnSetMetadata resolves it, and that method throws rather than
     * leave it at -1.
     */
    protected int idColumnIndex = -1;
    protected String columnName;
    protected int columnIndex = -1;

    public WebZeroShotTextClassification(FlowNodeMetadata flowNodeMetadata,
                                         FlowNode flowNode,
                                         EngineContext engineContext) {
        super(flowNodeMetadata, flowNode, engineContext);
    }

    /**
     * The input metadata is ignored, so the output schema is the same for every input.
     */
    protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        return MooColumnSetMetadataLibrary.createTextClassificationMetadata();
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        super.presetAttributes(groupParameter);
        idColumn = parameters.getParameterValue("idColumn");
        columnName = parameters.getParameterValue("columnName");
    }

    @Override
    protected void request(HttpUriRequest httpUriRequest, ColumnSetMetadata columnSetMetadata,
                           Object[] row,Map<String,Object> requestParams){
        // A new row set is built per input row, so each request writes its own batch.
        PlRowSet outSet = createRowSet(MooColumnSetMetadataLibrary.createTextClassificationMetadata());

        try{
            Object response = doRequest(requestUrl, httpUriRequest);
            List<Object[]> categories = extractClassifications(response);
            for (Object[] category : categories) {
                // The id cell must hold a String or the cast throws. For example, id "r7" with
                // categories [["sports",0.9],["news",0.1]] yields ["r7","sports",0.9] and
                // ["r7","news",0.1].
                outSet.addRow(toRow((String)row[idColumnIndex], category));
            }
        }catch (IOException e) {
            throw new SengeeRuntimeException(e);
        }
        // Runs even when no categories came back, in which case an empty row set is written.
        outputPort.write(outSet, inputPort.getWaterMark());
    }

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

    protected abstract List<Object[]> extractClassifications(Object response);

    /**
     * Each category array needs at least two elements; any beyond the second are dropped.
     */
    protected Object[] toRow(String id, Object[] row) {
        Object[] outRow = new Object[3];
        outRow[0] = id;
        outRow[1] = row[0];
        outRow[2] = row[1];
        return outRow;
    }

}

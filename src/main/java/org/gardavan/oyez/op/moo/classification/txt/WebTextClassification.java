/*
 * Base class for classifying text through a web service. presetAttributes reads the id and text
 * column names, and preBindColumnSetMetadata resolves them to positions. For each input row,
 * request sends the prepared HTTP call and lets the subclass's extractClassifications parse the
 * response into category rows. It then writes those rows as text-classification rows keyed by the
 * row's id. request reads idColumnIndex, which only preBindColumnSetMetadata sets, so binding must
 * come first.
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

public abstract class WebTextClassification extends AbstractMooWeb {

    protected String idColumn;
    /**
     * Holds -1 until preBindColumnSetMetadata has resolved the id column.
     */
    protected int idColumnIndex = -1;
    protected String columnName;
    protected int columnIndex = -1;

    public WebTextClassification(FlowNodeMetadata operatorMetadata,
                                 FlowNode parent,
                                 EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    protected ColumnSetMetadata createOutputColumnSetMetadata(
            ColumnSetMetadata columnSetMetadata) {
        return MooColumnSetMetadataLibrary.createTextClassificationMetadata();
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        super.presetAttributes(groupParameter);
        idColumn = parameters.getParameterValue("idColumn");
        columnName = parameters.getParameterValue("columnName");
    }

    @Override
    protected void request(HttpUriRequest httpUriRequest,
                           ColumnSetMetadata columnSetMetadata, Object[] inputRow,
                           Map<String, Object> requestParams) {
        // Built from the same text-classification layout that createOutputColumnSetMetadata
        // declares.
        PlRowSet outSet = createRowSet(MooColumnSetMetadataLibrary.createTextClassificationMetadata());
        try {
            Object response = doRequest(requestUrl, httpUriRequest);
            List<Object[]> categories = extractClassifications(response);
            for (Object[] category : categories) {
                // Every category row of one response shares the input row's id, e.g. id "t7" with
                // two categories gives two rows keyed "t7".
                outSet.addRow(toRow((String) inputRow[idColumnIndex], category));
            }
        } catch (IOException e) {
            // An IOException is rethrown unchecked, so no row set is written for that input row.
            throw new SengeeRuntimeException(e);
        }
        // One row set per input row is written with the input port's current watermark.
        outputPort.write(outSet, inputPort.getWaterMark());
    }

    @Override
    protected void preBindColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        idColumnIndex = columnSetMetadata.getColumnIndex(idColumn);
        // getColumnIndex returns -1 for an unknown name, which ends the run with an error naming
        // the column.
        if (idColumnIndex == -1) {
            throw new OperationRuntimeException(
                    String.format("There is no column named '%s'!", idColumn));
        }
        columnIndex = columnSetMetadata.getColumnIndex(columnName);
        if (columnIndex == -1) {
            throw new OperationRuntimeException(
                    String.format("There is no column named '%s'!", columnName));
        }
    }

    /**
     * Each returned row's first two fields become output columns 1 and 2 in toRow.
     */
    protected abstract List<Object[]> extractClassifications(Object response);

    /**
     * Produces [textId, row[0], row[1]], e.g. "t7" and {"a", 0.8} give ["t7", "a", 0.8].
     */
    protected Object[] toRow(String textId, Object[] row) {
        Object[] outRow = new Object[3];
        outRow[0] = textId;
        outRow[1] = row[0];
        outRow[2] = row[1];
        return outRow;
    }
}

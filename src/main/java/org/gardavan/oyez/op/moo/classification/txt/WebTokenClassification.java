/*
 * Base class for classifying tokens through a web service, with two output shapes chosen by the
 * flattenMode parameter. For each input row, request sends the prepared HTTP call and lets the
 * subclass's extractClassifications parse the response into token rows. In flatten mode each token
 * becomes its own seven-column row keyed by the input row's id. In compact mode the whole input
 * row is written once with an extra last column holding an array of token maps. Column positions
 * are resolved once by preBindColumnSetMetadata, and request relies on them being set.
 */
package org.gardavan.oyez.op.moo.classification.txt;

import java.io.IOException;
import java.util.HashMap;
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

public abstract class WebTokenClassification extends AbstractMooWeb {
    /**
     * Defaults to true and is replaced by the flattenMode parameter in presetAttributes.
     */
    protected boolean flattenMode = true;
    protected String idColumn;
    protected int idColumnIndex = -1;
    protected String columnName;
    /**
     * -1 until binding; preBindColumnSetMetadata uses it to bind only once.
     */
    protected int columnIndex = -1;

    public WebTokenClassification(FlowNodeMetadata operatorMetadata,
                                  FlowNode parent,
                                  EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    protected ColumnSetMetadata createOutputColumnSetMetadata(
            ColumnSetMetadata columnSetMetadata) {
        if (flattenMode) {
            return MooColumnSetMetadataLibrary.createTokenMetadata();
        }

        return MooColumnSetMetadataLibrary.createCompactTokensMetadata(columnSetMetadata, columnName);
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        super.presetAttributes(groupParameter);
        flattenMode = parameters.getParameterValueAsBoolean("flattenMode", true);
        if (flattenMode) {
            // The id column is read only in flatten mode, since compact rows keep the whole input
            // row instead.
            idColumn = parameters.getParameterValue("idColumn");
        }
        columnName = parameters.getParameterValue("columnName");
    }

    @Override
    protected void request(HttpUriRequest httpUriRequest,
                           ColumnSetMetadata columnSetMetadata, Object[] inputRow,
                           Map<String, Object> requestParams) {
        // The layout is rebuilt per call from the request's column metadata, so compact mode
        // appends the token column to the current input layout.
        PlRowSet outSet = createRowSet(createOutputColumnSetMetadata(columnSetMetadata));
        try {
            Object response = doRequest(requestUrl, httpUriRequest);
            List<Object[]> categories = extractClassifications(response);
            // Flatten mode needs idColumnIndex, which preBindColumnSetMetadata sets only in that
            // mode.
            if (flattenMode) {
                for (Object[] category : categories) {
                    outSet.addRow(toRow((String) inputRow[idColumnIndex], category));
                }
            } else {
                // Compact mode writes one row per input row however many tokens the response
                // holds, including zero.
                outSet.addRow(toCompactRow(inputRow, categories));
            }
        } catch (IOException e) {
            // An IOException is rethrown unchecked and nothing is written for that row.
            throw new SengeeRuntimeException(e);
        }
        // The row set carries the input port's current watermark.
        outputPort.write(outSet, inputPort.getWaterMark());
    }

    @Override
    protected void preBindColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        if (columnIndex != -1) {
            // Once columnIndex is bound, later calls keep the first binding.
            return;
        }

        if (flattenMode) {
            idColumnIndex = columnSetMetadata.getColumnIndex(idColumn);
            if (idColumnIndex == -1) {
                throw new OperationRuntimeException(
                        String.format("There is no column named '%s'!", idColumn));
            }
        }
        // The text column is resolved in both modes and must exist, or the run stops with an error
        // naming it.
        columnIndex = columnSetMetadata.getColumnIndex(columnName);
        if (columnIndex == -1) {
            throw new OperationRuntimeException(
                    String.format("There is no column named '%s'!", columnName));
        }
    }

    /**
     * Each returned row holds six fields in the order token, label, prob, index, startPos, endPos,
     * matching toRow and toCompactRow.
     */
    protected abstract List<Object[]> extractClassifications(Object response);

    protected Object[] toRow(String textId, Object[] row) {
        // Column 0 is the text id and columns 1 to 6 copy the six token fields in order.
        Object[] outRow = new Object[7];
        outRow[0] = textId;
        outRow[1] = row[0];
        outRow[2] = row[1];
        outRow[3] = row[2];
        outRow[4] = row[3];
        outRow[5] = row[4];
        outRow[6] = row[5];
        return outRow;
    }

    protected Object[] toCompactRow(Object[] inputRow, List<Object[]> rows) {
        // The input row is copied in full, with one extra slot at the end for the token maps.
        Object[] outRow = new Object[inputRow.length + 1];
        System.arraycopy(inputRow, 0, outRow, 0, inputRow.length);

        // Map keys name the six token fields; e.g. two tokens on a three-column input row give a
        // four-slot row whose last slot is a Map array of length 2.
        Map<String, Object>[] tokenMaps = new Map[rows.size()];
        int i = 0;
        for (Object[] row : rows) {
            Map<String, Object> tokenMap = new HashMap<>();
            tokenMap.put("token", row[0]);
            tokenMap.put("label", row[1]);
            tokenMap.put("prob", row[2]);
            tokenMap.put("index", row[3]);
            tokenMap.put("startPos", row[4]);
            tokenMap.put("endPos", row[5]);
            tokenMaps[i++] = tokenMap;
        }
        // An empty token list still fills the last slot, with an empty array.
        outRow[inputRow.length] = tokenMaps;
        return outRow;
    }
}

/*
 * Scores one destination text against every source text through a web service, and subclasses
 * decide how scores are taken from the response. Source texts come from the "srcDataIn" port and
 * are read in full into srcTexts; destination rows come from "dstDataIn". presetAttributes
 * supplies both column names, and preBindColumnSetMetadata resolves the destination index before
 * the row loop. request then emits one row per source text holding the source text, the
 * destination text and the score.
 */
package org.gardavan.oyez.op.moo.similarity.txt;

import java.io.IOException;
import java.util.LinkedList;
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
import org.gardavan.oyez.port.OyezInputPort;
import org.gardavan.oyez.port.OyezOutputPort;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.exception.SengeeRuntimeException;
import org.gardavan.sengee.op.util.MooColumnSetMetadataLibrary;

public abstract class WebTextSimilarity extends AbstractMooWeb {
    protected String srcColumnName;
    protected String dstColumnName;

    /**
     * Stays -1 until preBindColumnSetMetadata finds dstColumnName; request reads the destination
     * text through it.
     */
    protected int dstColumnIndex = -1;

    protected OyezInputPort srcTextPort;
    /**
     * Source texts in the source port's row order. Position i here pairs with score i in request,
     * so this order must match the service's score order.
     */
    protected List<String> srcTexts = new LinkedList<String>();

    public WebTextSimilarity(FlowNodeMetadata operatorMetadata,
                             FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);

    }

    /**
     * Inputs are looked up by the fixed names "srcDataIn" and "dstDataIn" rather than by position.
     */
    protected void checkPorts() {
        if (inputPorts.size() != 2) {
            throw new IllegalArgumentException(String.format(
                    "Operator '%s' should has only 2 input port!", alias));
        }
        srcTextPort = (OyezInputPort) getInputPortByName("srcDataIn");
        inputPort = (OyezInputPort) getInputPortByName("dstDataIn");
        if (outputPorts.size() != 1) {
            throw new IllegalArgumentException(String.format(
                    "Operator '%s' should has only 1 output port!", alias));
        }
        outputPort = (OyezOutputPort) outputPorts.iterator().next();
    }

    protected ColumnSetMetadata createOutputColumnSetMetadata(
            ColumnSetMetadata columnSetMetadata) {
        return MooColumnSetMetadataLibrary
                .createTextSimilarityMetadata(getSimColumn());
    }

    protected String getSimColumn() {
        return "prob";
    }

    /**
     * Source texts are loaded on the first call that finds srcTexts empty, so a source with zero
     * rows leads to readSourceTexts being called again on the next call. The destination column is
     * bound before the loop. The loop stops as soon as the engine reports termination, which
     * leaves the later rows of the batch unhandled.
     */
    @Override
    protected void innerOperate() {
        if (srcTexts.isEmpty()) {
            readSourceTexts();
        }

        PlRowSet rowSet = inputPort.read();
        preBindColumnSetMetadata(rowSet.getColumnSetMetadata());
        for (Object[] row : rowSet.getRows()) {
            if (getEngineContext().isTermination()) {
                return;
            }
            innerOperate(rowSet.getColumnSetMetadata(), row);
        }
    }

    /**
     * Reads every row from the source port and keeps each value of srcColumnName, cast to String.
     * A missing column aborts the operator before any text is stored.
     */
    protected void readSourceTexts() {
        PlRowSet plRowSet = readAll(srcTextPort);
        int columnIndex = plRowSet.getColumnSetMetadata().getColumnIndex(
                srcColumnName);
        if (columnIndex == -1) {
            throw new OperationRuntimeException(String.format(
                    "There is no column named '%s'!", srcColumnName));
        }
        for (Object[] row : plRowSet.getRows()) {
            srcTexts.add((String) row[columnIndex]);
        }
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        super.presetAttributes(groupParameter);

        srcColumnName = parameters.getParameterValue("srcColumn");
        dstColumnName = parameters.getParameterValue("dstColumn");
    }

    /**
     * Each source text is paired with the next score. For example, sources A and B with scores
     * [0.9, 0.2] give (A, dst, 0.9) and (B, dst, 0.2). The whole batch for this destination row is
     * written at once with the input port's watermark, and an IOException is wrapped in
     * SengeeRuntimeException.
     */
    @Override
    protected void request(HttpUriRequest httpUriRequest,
                           ColumnSetMetadata columnSetMetadata, Object[] objects,
                           Map<String, Object> requestParams) {
        PlRowSet outSet = createRowSet(MooColumnSetMetadataLibrary
                .createTextSimilarityMetadata(getSimColumn()));
        try {
            Object response = doRequest(requestUrl, httpUriRequest);
            double[] similarities = extractSimilarities(response);
            int i = 0;
            String dstText = (String) objects[dstColumnIndex];
            for (String srcText : srcTexts) {
                outSet.addRow(toRow(srcText, dstText, similarities[i++]));
            }
        } catch (IOException e) {
            throw new SengeeRuntimeException(e);
        }

        outputPort.write(outSet, inputPort.getWaterMark());
    }

    /**
     * Throws if dstColumnName is absent, so a misnamed parameter fails before innerOperate reaches
     * its row loop.
     */
    @Override
    protected void preBindColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        dstColumnIndex = columnSetMetadata.getColumnIndex(dstColumnName);
        if (dstColumnIndex == -1) {
            throw new OperationRuntimeException(String.format(
                    "There is no column named '%s'!", dstColumnName));
        }
    }

    /**
     * Must return scores in srcTexts order, at least one score per source text; with fewer,
     * request fails on the array index.
     */
    protected abstract double[] extractSimilarities(Object response);

    /**
     * Builds the three-value row in the order source text, destination text, score.
     */
    protected Object[] toRow(String srcText, String dstText, double prob) {
        Object[] outRow = new Object[3];
        outRow[0] = srcText;
        outRow[1] = dstText;
        outRow[2] = prob;
        return outRow;
    }
}

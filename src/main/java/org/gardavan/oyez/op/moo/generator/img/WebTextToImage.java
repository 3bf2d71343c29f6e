/*
 * Base for web operators that send one HTTP request for each input row they are given and emit the
 * returned images as data-stream rows. Subclasses provide extractImages to pull image streams out
 * of the response object that doRequest returns. The output-name expression is compiled at
 * initialization, and the text column index is resolved when column metadata is bound. For each
 * request, one row set is built holding a name and a stream per image, then written to the output
 * port.
 */
package org.gardavan.oyez.op.moo.generator.img;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.moql.EntityMap;
import org.gardavan.moql.EntityMapImpl;
import org.gardavan.moql.MoqlException;
import org.gardavan.moql.Operand;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.moo.AbstractMooWeb;
import org.gardavan.sengee.datax.util.ExpressionFactory;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.exception.SengeeRuntimeException;
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;
import org.gardavan.util.io.PathUtils;

public abstract class WebTextToImage extends AbstractMooWeb {
    protected String columnName;
    /**
     * -1 until preBindColumnSetMetadata resolves the configured column.
     */
    protected int columnIndex = -1;
    protected String outputNamePattern;
    protected Operand onpOperator;

    public WebTextToImage(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    /**
     * The input layout is ignored; output always has the data-stream layout.
     */
    protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        return ColumnSetMetadataLibrary.createDataStreamMetadata();
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        super.presetAttributes(groupParameter);
        outputNamePattern = parameters.getParameterValue("outputNamePattern");
        columnName = parameters.getParameterValue("columnName");
    }

    @Override
    protected void operatorInitialize() {
        try {
            this.onpOperator = ExpressionFactory.createExpression(outputNamePattern);
        } catch (MoqlException e) {
            throw new SengeeRuntimeException(e);
        }
        // The expression is compiled before the base initialization runs, so onpOperator is ready
        // for any request.
        super.operatorInitialize();
    }

    protected String buildOutputFileName(Map<String, Object> rowMap) {
        // Keeps only the file-name part of the expression result under the temp path, e.g.
        // /tmp/job plus out.png gives /tmp/job/out.png.
        String fileName = (String) onpOperator.operate(new EntityMapImpl(rowMap));
        fileName = PathUtils.getFileName(fileName);
        return String.format("%s/%s", getEngineContext().getTempPath(), fileName);
    }

    @Override
    protected void preBindColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        // Fails as soon as the metadata is bound if the configured column is missing.
        columnIndex = columnSetMetadata.getColumnIndex(columnName);
        if (columnIndex == -1) {
            throw new OperationRuntimeException(String.format("There is no column named '%s'!", columnName));
        }
    }

    @Override
    protected Map<String, Object> preDealRequestParams(Object[] row, Map<String, Object> requestParams) {
        return null;
    }

    @Override
    protected void request(HttpUriRequest httpUriRequest,
                           ColumnSetMetadata columnSetMetadata,
                           Object[] row,
                           Map<String, Object> params) {
        // A fresh row set per request, so one input row's images are written together as a single
        // batch.
        PlRowSet outSet = createRowSet(ColumnSetMetadataLibrary.createDataStreamMetadata());
        try {
            Object response = doRequest(requestUrl, httpUriRequest);
            List<InputStream> images = extractImages(response);

            // The entity map is built once per input row, so each image of that row is named by
            // evaluating the pattern on the same values; three images from one row give three
            // output rows with names from identical inputs.
            EntityMap entityMap = new EntityMapImpl(columnSetMetadata.toMap(row));
            for (InputStream image : images) {
                Object o = onpOperator.operate(entityMap);
                // A null expression result gives a null stream name rather than the text "null".
                String streamName = (o == null ? null : o.toString());
                outSet.addRow(toRow(streamName, image));
            }
        } catch (IOException e) {
            // An I/O failure during the request or extraction aborts before anything is written
            // for this row.
            throw new SengeeRuntimeException(e);
        }
        // Written even when no images were extracted, tagged with the input port's current
        // watermark.
        outputPort.write(outSet, inputPort.getWaterMark());
    }

    /**
     * Returns one stream per image found in the response; an empty list leads to an empty output
     * row set.
     */
    protected abstract List<InputStream> extractImages(Object response);

    protected Object[] toRow(String streamName, InputStream image) {
        // Six slots, of which only the name at index 0 and the stream at index 1 are set here; the
        // other four stay null.
        Object[] outRow = new Object[6];
        outRow[0] = streamName;
        outRow[1] = image;
        return outRow;
    }
}

/*
 * Base class for operators that translate text through a web service. Column names come from the
 * parameters and are resolved to indices when the input metadata is bound. Each request call sends
 * the HTTP request to requestUrl and lets the subclass parse the response into translation
 * strings. Every string becomes an output row of the input row's id and that translation, and the
 * whole set is written to the output port with the input port's watermark.
 */
package org.gardavan.oyez.op.moo.translation.txt;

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

public abstract class WebTextTranslation extends AbstractMooWeb
{
    protected String idColumn;

    /**
     * Stays -1 until preBindColumnSetMetadata resolves it, and toRow reads it for the id cell.
     */
    protected int idColumnIndex = -1;

    protected String columnName;

    protected int columnIndex = -1;

    public WebTextTranslation(FlowNodeMetadata operatorMetadata,
            FlowNode parent, EngineContext engineContext)
    {
        super(operatorMetadata, parent, engineContext);

    }

    protected ColumnSetMetadata createOutputColumnSetMetadata(
            ColumnSetMetadata columnSetMetadata)
    {
        return MooColumnSetMetadataLibrary.createText2TextMetadata();

    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter)
    {
        super.presetAttributes(groupParameter);
        this.idColumn = this.parameters.getParameterValue("idColumn");
        this.columnName = this.parameters.getParameterValue("columnName");
    }

    @Override
    protected void request(HttpUriRequest httpUriRequest,
            ColumnSetMetadata columnSetMetadata, Object[] objects,
            Map<String, Object> requestParams)
    {
        // A fresh row set is built for every call, so each request produces its own output batch.
        PlRowSet outSet = createRowSet(
                MooColumnSetMetadataLibrary.createText2TextMetadata());
        try
        {
            // Every translation extracted from one response reuses the same input row, so a
            // response with two strings for id "7" gives rows [7, t1] and [7, t2].
            Object response = doRequest(requestUrl, httpUriRequest);
            List<String> translations = extractTranslations(response);
            for (String translation : translations)
            {
                outSet.addRow(toRow(objects, translation));
            }
        } catch (IOException e)
        {
            // On an IOException the failure is rethrown unchecked, and nothing is written to the
            // output port for this request.
            throw new SengeeRuntimeException(e);
        }

        // The set is written even when no translations were extracted, so an empty list sends an
        // empty batch downstream.
        outputPort.write(outSet, inputPort.getWaterMark());

    }

    @Override
    protected void preBindColumnSetMetadata(ColumnSetMetadata columnSetMetadata)
    {
        this.idColumnIndex = columnSetMetadata.getColumnIndex(idColumn);
        if (this.idColumnIndex == -1)
        {
            throw new OperationRuntimeException(String.format(
                    "There is no column named '%s'!", this.idColumn));
        }
        this.columnIndex = columnSetMetadata.getColumnIndex(columnName);
        if (this.columnIndex == -1)
        {
            throw new OperationRuntimeException(String.format(
                    "There is no column named '%s'!", this.columnName));
        }

    }

    /**
     * The order of the returned list sets the order of the output rows.
     */
    protected abstract List<String> extractTranslations(Object response);

    protected Object[] toRow(Object[] row, String translation)
    {
        // Only the id cell is copied from the input row, so the source text does not appear in the
        // output.
        Object[] outRow = new Object[2];
        outRow[0] = row[idColumnIndex];
        outRow[1] = translation;
        return outRow;

    }

}

/*
 * Reads a batch of input rows and turns each into a two-element string array of id and source
 * text, returning the list for the Python pipeline to translate. presetAttributes stores the
 * source and target language in the model parameters and the two column names on this object. The
 * first non-null batch resolves those names to column indices, which later batches then reuse. The
 * output layout is the fixed text-to-text metadata, whatever the input columns are.
 */
package org.gardavan.oyez.op.moo.translation.txt;

import java.util.LinkedList;
import java.util.List;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.moo.AbstractPtePipeline;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.util.MooColumnSetMetadataLibrary;

public class PythonTemplateTextTranslation extends AbstractPtePipeline
{
    protected String idColumn;

    /**
     * A value of -1 means the indices are not bound yet, which is what readData checks before
     * binding from batch metadata.
     */
    protected int idColumnIndex = -1;

    protected String columnName;

    protected int columnIndex = -1;

    public PythonTemplateTextTranslation(FlowNodeMetadata operatorMetadata,
            FlowNode parent, EngineContext engineContext)
    {
        super(operatorMetadata, parent, engineContext);

    }

    protected ColumnSetMetadata createOutputColumnSetMetadata(
            ColumnSetMetadata columnSetMetadata)
    {
        // The input metadata is ignored, and every instance declares the same text-to-text output
        // layout.
        return MooColumnSetMetadataLibrary.createText2TextMetadata();

    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter)
    {
        super.presetAttributes(groupParameter);
        // The language codes go to the model parameters, while the column names stay on this
        // object for readData.
        modelParamMap.put("src_lang",
                parameters.getParameterValue("src_lang"));
        modelParamMap.put("tgt_lang",
                parameters.getParameterValue("tgt_lang"));
        this.idColumn = this.parameters.getParameterValue("idColumn");
        this.columnName = this.parameters.getParameterValue("columnName");
    }

    @Override
    public Object readData(String portName)
    {
        PlRowSet plRowSet = (PlRowSet) super.readData(portName);
        // Null from the superclass is passed straight through, so no binding happens until real
        // data arrives.
        if (plRowSet == null)
        {
            return null;
        }
        // Binding uses only the first batch's metadata, so later batches must share that column
        // layout.
        if (this.idColumnIndex == -1)
        {
            bindColumnIndex(plRowSet.getColumnSetMetadata());
        }
        // 数据输入，数据结构为[编号, 来源语言文本]数组列表
        List<String[]> sentences = new LinkedList<String[]>();
        for (Object[] row : plRowSet.getRows())
        {
            String[] r = new String[2];
            // Both cells are cast to String, so either column holding another type fails here with
            // a ClassCastException.
            r[0] = (String) row[idColumnIndex];
            r[1] = (String) row[columnIndex];
            sentences.add(r);
        }
        return sentences;
    }

    protected void bindColumnIndex(ColumnSetMetadata columnSetMetadata)
    {
        // getColumnIndex yields -1 for an unknown name, which is turned into an operation error
        // naming the missing column.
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

}

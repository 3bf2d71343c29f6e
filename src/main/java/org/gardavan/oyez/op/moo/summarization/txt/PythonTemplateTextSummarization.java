/*
 * Passes rows to a template pipeline as id and text pairs for summarization. presetAttributes
 * reads the two column names. The first non-null batch from readData turns them into indexes
 * through bindColumnIndex, and every batch becomes a list of two-element String arrays. The output
 * schema is the fixed text-to-text metadata.
 */
package org.gardavan.oyez.op.moo.summarization.txt;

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

public class PythonTemplateTextSummarization extends
        AbstractPtePipeline {
    protected String idColumn;
    /**
     * A value of -1 means not yet bound, and readData uses that to call bindColumnIndex. The
     * indexes are therefore resolved from the first batch and reused for later ones.
     */
    protected int idColumnIndex = -1;
    protected String columnName;
    protected int columnIndex = -1;

    public PythonTemplateTextSummarization(FlowNodeMetadata operatorMetadata,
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
     * Each row becomes {id, text} in row order. Both values are cast to String, so those columns
     * must hold text or null. A null batch from the parent is returned as null, and an empty batch
     * yields an empty list.
     */
    @Override
    public Object readData(String portName) {
        PlRowSet plRowSet = (PlRowSet) super.readData(portName);
        if (plRowSet == null) {
            return null;
        }
        if (idColumnIndex == -1) {
            bindColumnIndex(plRowSet.getColumnSetMetadata());
        }
        List<String[]> sentences = new LinkedList<String[]>();
        for (Object[] row : plRowSet.getRows()) {
            sentences.add(new String[]{(String) row[idColumnIndex],
                    (String) row[columnIndex]});
        }
        return sentences;
    }

    /**
     * Throws on the first name not found, checking the id column before the text column.
     */
    protected void bindColumnIndex(ColumnSetMetadata columnSetMetadata) {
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
}

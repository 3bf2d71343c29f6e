/*
 * Prepares text rows for the Python template zero-shot classification pipeline. presetAttributes
 * takes the id and text column names from the parameters. The first row set passed through
 * readData binds those names to positions, and each row then becomes an [id, text] string pair for
 * the model. The bound positions are shared state reused for every later row set. The output is
 * declared as the fixed text-classification layout.
 */
package org.gardavan.oyez.op.moo.classification.txt;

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

//零样本文本分类
public class PythonTemplateZeroShotTextClassification extends AbstractPtePipeline {

    protected String idColumn;
    /**
     * Stays -1 until bindColumnIndex succeeds; readData uses that value to bind only once.
     */
    protected int idColumnIndex = -1;
    protected String columnName;
    protected int columnIndex = -1;

    public PythonTemplateZeroShotTextClassification(FlowNodeMetadata operatorMetadata,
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
    public Object readData(String portName) {
        PlRowSet plRowSet = (PlRowSet) super.readData(portName);
        // A null row set from the parent is returned as null without binding columns.
        if (plRowSet == null) {
            return null;
        }

        if (idColumnIndex == -1) {
            // Binding reads the column metadata of the first non-null row set; an unknown name
            // throws here.
            bindColumnIndex(plRowSet.getColumnSetMetadata());
        }

        List<String[]> sentences = new LinkedList<>();
        for (Object[] row : plRowSet.getRows()) {
            String[] r = new String[2];
            // Values are cast to String, so a non-String id or text column fails with
            // ClassCastException.
            r[0] = (String) row[idColumnIndex];
            r[1] = (String) row[columnIndex];
            sentences.add(r);
        }

        return sentences;
    }

    protected void bindColumnIndex(ColumnSetMetadata columnSetMetadata) {
        idColumnIndex = columnSetMetadata.getColumnIndex(idColumn);
        // getColumnIndex gives -1 for an absent name, reported with that name in the error.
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
}

/*
 * Prepares text rows for the Python template classification pipeline. presetAttributes reads the
 * id and text column names plus a top_k model setting. readData binds those names to column
 * positions on the first row set it sees, then turns every row into an [id, text] pair. The bound
 * indices are kept and reused for all later row sets, so those sets are read with the first set's
 * column positions. The output layout is the fixed text-classification metadata.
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

//文本分类
public class PythonTemplateTextClassification extends AbstractPtePipeline {

    protected String idColumn;
    /**
     * -1 means the columns are not yet bound; readData tests it to bind lazily on the first row
     * set.
     */
    protected int idColumnIndex = -1;
    protected String columnName;
    protected int columnIndex = -1;

    public PythonTemplateTextClassification(FlowNodeMetadata operatorMetadata,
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
        // top_k falls back to 5 when unset and reaches the model through modelParamMap.
        modelParamMap.put("top_k", parameters.getParameterValueAsInt("top_k",
                5));
        idColumn = parameters.getParameterValue("idColumn");
        columnName = parameters.getParameterValue("columnName");
    }

    @Override
    public Object readData(String portName) {
        PlRowSet plRowSet = (PlRowSet) super.readData(portName);
        if (plRowSet == null) {
            return null;
        }

        if (idColumnIndex == -1) {
            // Binding throws if either column is missing, so a bad column name fails on the first
            // read rather than later.
            bindColumnIndex(plRowSet.getColumnSetMetadata());
        }

        List<String[]> sentences = new LinkedList<>();
        for (Object[] row : plRowSet.getRows()) {
            String[] r = new String[2];
            // Both values are cast to String, so a non-String value in either column fails here
            // with ClassCastException.
            r[0] = (String) row[idColumnIndex];
            r[1] = (String) row[columnIndex];
            sentences.add(r);
        }

        return sentences;
    }

    protected void bindColumnIndex(ColumnSetMetadata columnSetMetadata) {
        idColumnIndex = columnSetMetadata.getColumnIndex(idColumn);
        // getColumnIndex yields -1 for an unknown name, which is turned into an error naming the
        // missing column.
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

/*
 * Builds the text embedding operator that runs on a local pipeline. presetAttributes stores
 * modelName in the running-parameter map and reads the names of the id and text columns. The first
 * non-null read resolves those names to column indexes, which are then cached. Every read turns
 * each input row into an [id, text] pair and returns the list of pairs. presetAttributes therefore
 * has to run before the first readData.
 */
package org.gardavan.oyez.op.moo.embedding.txt;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.moo.AbstractPtePipeline;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.util.MooColumnSetMetadataLibrary;

/**
 * 基于Python本地化模型的文本向量化Pipeline算子模板
 *
 */
public class PythonTemplateTextEmbedding extends AbstractPtePipeline {

    protected String idColumn;
    /**
     * -1 means not yet resolved; readData uses this to trigger bindColumnIndex.
     */
    protected int idColumnIndex = -1;
    protected String columnName;
    protected int columnIndex = -1;
    /**
     * Holds only modelName and is returned as is by getRunningParameters.
     */
    protected Map<String, Object> modelParamMap;

    public PythonTemplateTextEmbedding(FlowNodeMetadata operatorMetadata, FlowNode parent,
                                       EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        this.modelParamMap = new HashMap<String, Object>();
    }

    protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        return MooColumnSetMetadataLibrary.createTextEmbeddingMetadata(1,
                DataTypeUtils.FLOAT_TYPE);
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        super.presetAttributes(groupParameter);
        modelParamMap.put("modelName",
                parameters.getParameterValue("modelName"));
        idColumn = parameters.getParameterValue("idColumn");
        columnName = parameters.getParameterValue("columnName");
    }

    @Override
    public Map<String, Object> getRunningParameters() {
        return modelParamMap;
    }

    @Override
    public Object readData(String portName) {
        PlRowSet plRowSet = (PlRowSet) super.readData(portName);
        if (null == plRowSet) {
            return null;
        }
        // Binding happens once, so later row sets are assumed to share the first one's column
        // layout. If binding throws, idColumnIndex may stay -1 and the next read tries again.
        if (idColumnIndex == -1) {
            bindColumnIndex(plRowSet.getColumnSetMetadata());
        }
        List<String[]> sentences = new LinkedList<String[]>();
        for (Object[] row : plRowSet.getRows()) {
            // Both cells are cast to String. For example, with id at index 0 and text at index 2,
            // the row {"7", 3, "hi"} gives ["7","hi"].
            String[] r = new String[]{(String) row[idColumnIndex], (String) row[columnIndex]};
            sentences.add(r);
        }
        // An empty row set gives an empty list, not null.
        return sentences;
    }

    /**
     * Looks up the id column first, so when both columns are missing only the id column is named
     * in the error.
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

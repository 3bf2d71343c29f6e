/*
 * Feeds a text-to-image Python-template generator. Each input row's configured text column is
 * paired with an output file path. That path is computed by evaluating a compiled name expression
 * against the row and placing the resulting file name under the engine's temporary directory.
 * Image bytes returned for each row are converted to input streams in place before the base class
 * writes them out.
 */
package org.gardavan.oyez.op.moo.generator.img;

import java.io.ByteArrayInputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.moql.EntityMapImpl;
import org.gardavan.moql.MoqlException;
import org.gardavan.moql.Operand;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.moo.AbstractPteGenerator;
import org.gardavan.sengee.datax.util.ExpressionFactory;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.exception.SengeeRuntimeException;
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;
import org.gardavan.util.io.PathUtils;

public class PythonTemplateTextToImage extends AbstractPteGenerator {
    protected String columnName;
    /**
     * -1 means unbound; set from the first non-null row set and reused afterwards.
     */
    protected int columnIndex = -1;
    protected String outputNamePattern;
    protected Operand onpOperator;

    public PythonTemplateTextToImage(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    /**
     * Output always uses the data-stream layout, whatever the input columns are.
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
            // Compiled once before the base initialization; a MoqlException is rethrown unchecked.
            this.onpOperator = ExpressionFactory.createExpression(outputNamePattern);
        } catch (MoqlException e) {
            throw new SengeeRuntimeException(e);
        }
        super.operatorInitialize();
    }

    @Override
    public Object readData(String portName) {
        PlRowSet plRowSet = (PlRowSet) super.readData(portName);
        if (plRowSet == null) {
            return null;
        }
        // Bound lazily, so a missing column only surfaces once the first rows arrive.
        if (columnIndex == -1) {
            bindColumnIndex(plRowSet.getColumnSetMetadata());
        }
        List<String[]> sentences = new LinkedList<String[]>();
        for (Object[] row : plRowSet.getRows()) {
            Map<String, Object> rowMap = plRowSet.toMap(row);
            String[] r = new String[2];
            // The column value is cast to String, so the bound column must hold text.
            r[0] = (String) row[columnIndex];
            r[1] = buildOutputFileName(rowMap);
            sentences.add(r);
        }
        return sentences;
    }

    protected String buildOutputFileName(Map<String, Object> rowMap) {
        // Only the file-name part of the expression result is kept, e.g. temp path /tmp/job and
        // result a.png give /tmp/job/a.png.
        String fileName = (String) onpOperator.operate(new EntityMapImpl(rowMap));
        fileName = PathUtils.getFileName(fileName);
        return String.format("%s/%s", getEngineContext().getTempPath(), fileName);
    }

    protected void bindColumnIndex(ColumnSetMetadata columnSetMetadata) {
        columnIndex = columnSetMetadata.getColumnIndex(columnName);
        // A column name absent from the metadata stops the operator with an error.
        if (columnIndex == -1) {
            throw new OperationRuntimeException(String.format("There is no column named '%s'!", columnName));
        }
    }

    @Override
    public void writeOut(String portName, List<Object[]> rows) {
        for (Object[] row : rows) {
            // Replaces the byte array in slot 1 with a stream over it; any other type there fails
            // the cast.
            byte[] image = (byte[]) row[1];
            row[1] = new ByteArrayInputStream(image);
        }
        super.writeOut(portName, rows);
    }
}

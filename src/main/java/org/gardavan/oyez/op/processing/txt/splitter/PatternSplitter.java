/*
 * Splits one string column of each incoming row with a regular expression and emits one output row
 * per segment. presetAttributes reads the column names. On the first row set,
 * preBindColumnSetMetadata turns them into input indexes and caches the output metadata, which
 * createColumnSetMetadata later builds from. Each output row holds the configured carried columns
 * in their listed order, then a string column named "text" with the segment. A null or empty
 * source value still yields one row carrying that value.
 */
package org.gardavan.oyez.op.processing.txt.splitter;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.RowParameter;
import org.gardavan.configx.parameter.TableParameter;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.BaseProcessOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.OutputColumnSetMetadataCreator;
import org.gardavan.oyez.op.processing.util.ProcessOperatorHelper;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "PatternSplitter", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", inputPorts = {
        @Port(name = "dataIn", flowDataType = "/", option = true) }, outputPorts = {
        @Port(name = "dataOut", flowDataType = "/", option = true) }, parameters = {

        })
public class PatternSplitter extends BaseProcessOperator
        implements OutputColumnSetMetadataCreator {
    public String columnName;
    // A value of -1 means not yet bound; preBindColumnSetMetadata binds only while it is -1, so
    // binding happens once per operator instance.
    public int columnNameIndex = -1;
    protected String pattern;
    protected String[] columns;
    protected int[] columnIndexes;
    protected ColumnSetMetadata outputColumnSetMetadata;

    public PatternSplitter(FlowNodeMetadata operatorMetadata,
                           FlowNode parent,
                           EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected ColumnSetMetadata createOutputColumnSetMetadata(
            ColumnSetMetadata columnSetMetadata) {
        // Keeps only the configured columns, looked up by name in the input metadata, and appends
        // "text" last, matching the layout buildResult produces.
        ColumnSetMetadata outPutColumnSet = new GeneralColumnSetMetadata("/");
        for (String column : columns) {
            outPutColumnSet.addColumn(columnSetMetadata.getColumn(column));
        }
        ColumnMetadata columnMetadata = new GeneralColumnMetadata("text");
        columnMetadata.setType(DataTypeUtils.STRING_TYPE);
        outPutColumnSet.addColumn(columnMetadata);
        return outPutColumnSet;
    }

    @Override
    protected void innerOperate() {
        PlRowSet rowSet = inputPort.read();
        int i = 0;
        ColumnSetMetadata columnSetMetadata = rowSet.getColumnSetMetadata();
        preBindColumnSetMetadata(columnSetMetadata);
        for (Object[] row : rowSet.getRows()) {
            // Termination ends the loop at once, so the remaining rows of this set produce no
            // output.
            if (getEngineContext().isTermination()) {
                return;
            }
            innerOperate(columnSetMetadata, i++, row);
        }
    }

    protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata,
                                    int i,
                                    Object[] objects) {
        String value = (String) objects[columnNameIndex];
        // A null or empty value is not split. It is written straight to the port as a one-row set
        // with freshly built metadata, outside the row batching used for segments.
        if (StringUtils.isEmpty(value)) {
            PlRowSet outSet = createRowSet(
                    createOutputColumnSetMetadata(columnSetMetadata));
            outSet.addRow(buildResult(objects, value));
            outputPort.write(outSet, inputPort.getWaterMark());
            return null;
        }
        // String.split drops trailing empty strings, so "a\nb\n" (literal backslash-n) gives two
        // segments. A value made only of delimiters gives none and emits no row.
        String[] segs = value.split(this.pattern);
        for (String seg : segs) {
            outputPort.writeWithRowBatch(this, buildResult(objects, seg),
                    inputPort.getWaterMark(),
                    this.getEngineContext().getRowBatchSize()
            );
        }
        return null;
    }

    protected Object[] buildResult(Object[] objects, Object value) {
        // One slot per carried column plus one for the segment; for columnIndexes {2, 0}, input
        // row [x, y, z] and segment s, the result is [z, x, s].
        Object[] result = new Object[this.columnIndexes.length + 1];
        for (int j = 0; j < this.columnIndexes.length; ++j) {
            result[j] = objects[this.columnIndexes[j]];
        }
        result[this.columnIndexes.length] = value;
        return result;
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        this.columnName = groupParameter.getParameterValue("columnName");
        // The Java literal is the regex \\n, which matches a backslash followed by n, not a
        // newline character.
        this.pattern = groupParameter.getParameterValue("pattern", "\\\\n");
        TableParameter tableParameter = (TableParameter) parameters.getParameter("columnSet");
        List<RowParameter> rowParameters = tableParameter.getParameters();
        this.columns = new String[rowParameters.size()];
        // Holds zeros until preBindColumnSetMetadata fills in the real indexes, once the input
        // metadata is known.
        this.columnIndexes = new int[rowParameters.size()];
        if (rowParameters.size() > 0) {
            int i = 0;
            for (RowParameter rowParameter : rowParameters) {
                this.columns[i] = rowParameter.getParameterValue("columnName");
                i++;
            }
        }
    }

    @Override
    protected void buildFeatureStates() {

    }

    @Override
    protected void operatorInitialize() {

    }

    @Override
    protected void operatorDestroy() {

    }

    @Override
    protected void preBindColumnSetMetadata(
            ColumnSetMetadata columnSetMetadata) {
        if (this.columnNameIndex == -1) {
            this.columnNameIndex = columnSetMetadata
                    .getColumnIndex(this.columnName);
            if (this.columns != null) {
                this.columnIndexes = ProcessOperatorHelper.bindIndexes(
                        columnSetMetadata,
                        this.columns, null);
            }
            this.outputColumnSetMetadata = createOutputColumnSetMetadata(
                    columnSetMetadata);
        }
    }

    @Override
    public ColumnSetMetadata createColumnSetMetadata(String name) {
        // Relies on preBindColumnSetMetadata having set the cached metadata; before the first row
        // set is read, the field is still null.
        ColumnSetMetadata meta = new GeneralColumnSetMetadata(
                outputColumnSetMetadata);
        return meta;
    }
}

/*
 * Retypes chosen columns of a row set and passes every row through unchanged. presetAttributes
 * must run first: it fills columns from the "columnSet" table parameter. innerOperate then reads
 * one row set from the single input port bound by checkPorts. It resolves the column names to
 * indexes, asks the subclass's convertTo for each chosen column's new type, and writes a row set
 * carrying the new metadata and the same rows.
 */
package org.gardavan.oyez.op.ctrl.type;

import org.gardavan.base.types.DataType;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.RowParameter;
import org.gardavan.configx.parameter.TableParameter;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.BaseProcessOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.port.OyezInputPort;
import org.gardavan.oyez.port.OyezOutputPort;

public abstract class AbstractTypeConvertor extends BaseProcessOperator {
    /**
     * Column names in the order of the rows of the "columnSet" parameter, set by presetAttributes.
     */
    protected String[] columns;
    /**
     * Parallel to columns: the index of each named column, resolved once by
     * preBindColumnSetMetadata and then reused.
     */
    protected int[] columnIndexes;

    public AbstractTypeConvertor(FlowNodeMetadata operatorMetadata,
                                      FlowNode parent,
                                      EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void checkPorts() {
        // Exactly one input and one output port are required; any other count throws before the
        // ports are cached for innerOperate.
        if (inputPorts.size() != 1) {
            throw new IllegalArgumentException(String.format(
                    "Operator '%s' should has only 1 input port!", this.alias));
        }
        this.inputPort = (OyezInputPort) inputPorts.iterator().next();
        if (outputPorts.size() != 1) {
            throw new IllegalArgumentException(String.format(
                    "Operator '%s' should has only 1 output port!", this.alias));
        }
        this.outputPort = (OyezOutputPort) outputPorts.iterator().next();
    }

    @Override
    protected void innerOperate() {
        PlRowSet rowSet = inputPort.read();
        ColumnSetMetadata columnSetMetadata = rowSet.getColumnSetMetadata();
        // Indexes must be resolved before the loop below uses them, which needs columns to be set
        // already.
        preBindColumnSetMetadata(columnSetMetadata);
        GeneralColumnSetMetadata metadata = new GeneralColumnSetMetadata(columnSetMetadata);
        for (int i = 0; i < columnIndexes.length; i++) {
            ColumnMetadata columnMetadata = metadata.getColumn(columnIndexes[i]);
            columnMetadata.setType(convertTo(columnMetadata.getType()));
        }
        PlRowSet outSet = createRowSet(metadata);
        // The rows themselves are added as they are, so only the declared column types change, not
        // the stored values.
        outSet.getRows().addAll(rowSet.getRows());
        write(outSet);
    }

    protected abstract DataType convertTo(DataType dataType);

    protected void preBindColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        // Once indexes exist they are kept, so later row sets are assumed to place the named
        // columns at the same positions as the first one.
        if(columnIndexes != null){
            return;
        }
        this.columnIndexes = new int[this.columns.length];
        for (int i = 0; i < this.columns.length; i++) {
            this.columnIndexes[i] = columnSetMetadata.getColumnIndex(this.columns[i]);
        }
    }

    @Override
    protected void operatorInitialize() {
    }

    @Override
    protected void operatorDestroy() {

    }

    @Override
    protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        return null;
    }

    @Override
    protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata, int index, Object[] objects) {
        return new Object[0];
    }

    @Override
    protected void buildFeatureStates() {

    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        // Each row of the table names one column to convert through its "columnName" value.
        TableParameter columnSetParameter = (TableParameter) this.parameters.getParameter("columnSet");
        this.columns = new String[columnSetParameter.getParameters().size()];
        int i = 0;
        for(RowParameter rowParameter: columnSetParameter.getParameters()){
            // For example, rows with "a" and "b" give columns ["a", "b"].
            columns[i++] = rowParameter.getParameterValue("columnName");
        }
    }
}

/*
 * Base for operators that map each selected column's value to a new value, written either over the
 * source column or into appended columns. innerOperate reads the whole input first and lets the
 * subclass compute its parameters from all rows through initializeRunningParameters. Only then
 * does it process any row, calling operateColumn for each bound column. columns, outputColumns and
 * columnIndexes are never assigned in this class, so they must be in place before innerOperate, at
 * the latest in initializeRunningParameters.
 */
package org.gardavan.oyez.op.processing;

import java.util.Arrays;

import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.BaseProcessOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.exception.OperationInterruptionException;
import org.gardavan.sengee.op.processing.f.transformer.AbstractDiscretizerDescriptor;

public abstract class DiscretizerOperator extends BaseProcessOperator {

    protected String[] columns;
    protected int[] columnIndexes;
    protected String[] outputColumns;
    /**
     * Number of appended columns, i.e. output column count minus input column count; recomputed on
     * each innerOperate call.
     */
    protected int moreOutputColumns = 0;

    public DiscretizerOperator(FlowNodeMetadata operatorMetadata,
            FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    protected void buildFeatureStates() {
    }

    protected void operatorInitialize() {

    }

    @Override
    protected ColumnSetMetadata createOutputColumnSetMetadata(
            ColumnSetMetadata columnSetMetadata) {
        return AbstractDiscretizerDescriptor.createOutputColumnSetMetadata(
                columnSetMetadata,
                Arrays.asList(columns),
                Arrays.asList(outputColumns));
    }

    @Override
    protected void innerOperate() {
        // The whole input is collected first, so initializeRunningParameters sees every row before
        // any row is transformed.
        PlRowSet rowSet = readAll(inputPort);
        initializeRunningParameters(rowSet);
        ColumnSetMetadata columnSetMetadata = rowSet.getColumnSetMetadata();
        ColumnSetMetadata outputColumnSetMetadata = createOutputColumnSetMetadata(
                columnSetMetadata);
        moreOutputColumns = outputColumnSetMetadata.getColumnsCount()
                - columnSetMetadata.getColumnsCount();
        PlRowSet outputSet = createRowSet(outputColumnSetMetadata);
        int i = 0;
        for (Object[] row : rowSet.getRows()) {
            if (getEngineContext().isTermination()) {
                return;
            }
            try {
                Object[] out = innerOperate(columnSetMetadata, i++, row);
                outputSet.addRow(out);
            } catch (Throwable t) {
                if (!reportErrorAndRun(row, t)) {
                    throw new OperationInterruptionException(t);
                }
            }
        }
        write(outputSet);
    }

    /**
     * When nothing is appended, the input array itself is mutated, so operateColumn for a later
     * column sees values already replaced for earlier ones. An output name that is empty or equal
     * to its source overwrites the source slot; any other name is appended in order. Example: with
     * 3 input columns, columns {a,b} and outputColumns {"", "b_bin"}, the row grows to 4 slots, a
     * is replaced in place and b_bin lands at index 3.
     */
    @Override
    protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata, int row, Object[] objects) {
        Object[] out;
        if (moreOutputColumns == 0) {
            out = objects;
        } else {
            out = new Object[objects.length + moreOutputColumns];
            System.arraycopy(objects, 0, out, 0, objects.length);
        }
        int offset = 0;
        for (int i = 0; i < columnIndexes.length; i++) {
            Object o = operateColumn(i, objects);
            if (outputColumns[i].isEmpty()
                    || outputColumns[i].equals(columns[i])) {
                out[columnIndexes[i]] = o;
            } else {
                out[objects.length + offset] = o;
                offset++;
            }
        }
        return out;
    }

    /**
     * index is the position in columns and columnIndexes, not a row number.
     */
    protected abstract Object operateColumn(int index, Object[] objects);

    protected abstract void initializeRunningParameters(PlRowSet rowSet);

    @Override
    protected void operatorDestroy() {
    }
}

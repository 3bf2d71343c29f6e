/*
 * Reads the whole input row set, lets a subclass derive its running parameters from it, then maps
 * each row through per-column transforms into one output set that is written once at the end. The
 * output metadata is built by the descriptor from the source and output column names, and the
 * number of extra columns it adds decides whether rows are widened or changed in place. Subclasses
 * must fill columns, columnIndexes and outputColumns in initializeRunningParameters and compute a
 * single column value in operateColumn. A row that throws goes to reportErrorAndRun, and a false
 * result stops the whole operation.
 */
package org.gardavan.oyez.op.algor.discretization;

import java.util.Arrays;

import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.BaseProcessOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.exception.OperationInterruptionException;
import org.gardavan.sengee.op.algor.discretization.AbstractDiscretizerDescriptor;

public abstract class DiscretizerOperator extends BaseProcessOperator {

    protected String[] columns;
    protected int[] columnIndexes;
    protected String[] outputColumns;
    /**
     * Number of columns the output has beyond the input, recomputed on each run; zero means rows
     * are updated in place.
     */
    protected int moreOutputColumns = 0;

    public DiscretizerOperator(FlowNodeMetadata operatorMetadata,
                                   FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    protected ColumnSetMetadata createOutputColumnSetMetadata(
            ColumnSetMetadata columnSetMetadata) {
        return AbstractDiscretizerDescriptor.createOutputColumnSetMetadata(
                columnSetMetadata, Arrays.asList(columns),
                Arrays.asList(outputColumns));
    }

    protected void innerOperate() {
        PlRowSet rowSet = readAll(inputPort);
        // Must run before the output metadata is built, because that step reads the columns and
        // outputColumns set here.
        initializeRunningParameters(rowSet);
        ColumnSetMetadata columnSetMetadata = rowSet.getColumnSetMetadata();
        ColumnSetMetadata outputColumnSetMetadata = createOutputColumnSetMetadata(
                columnSetMetadata);
        // For example, 5 input columns and 7 output columns give 2, so each row is copied into a
        // 7-slot array.
        moreOutputColumns = outputColumnSetMetadata.getColumnsCount()
                - columnSetMetadata.getColumnsCount();
        PlRowSet outputSet = createRowSet(outputColumnSetMetadata);
        int i = 0;
        for (Object[] row : rowSet.getRows()) {
            // Returning here skips the final write, so rows already converted are dropped.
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

    protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata, int rowIndex,
                                    Object[] objects) {
        Object[] out;
        // With no extra columns the input row array itself is modified and returned.
        if (moreOutputColumns == 0) {
            out = objects;
        } else {
            out = new Object[objects.length + moreOutputColumns];
            System.arraycopy(objects, 0, out, 0,
                    objects.length);
        }
        int offset = 0;
        for (int i = 0; i < columnIndexes.length; i++) {
            // When no columns are added, out and objects are the same array, so a column replaced
            // earlier in this loop is already transformed when later columns read it.
            Object o = operateColumn(i, objects);
            // a distinct output column name appends a new column, otherwise the source column is replaced
            if (outputColumns[i].isEmpty()
                    || outputColumns[i].equals(columns[i])) {
                out[columnIndexes[i]] = o;
            } else {
                // Appended values take the slots after the input width in the order of the column
                // list; offset counts how many have been placed.
                out[objects.length + offset] = o;
                ++offset;
            }
        }

        return out;
    }

    protected abstract Object operateColumn(int columnIndex, Object[] objects);

    protected abstract void initializeRunningParameters(PlRowSet rowSet);

    protected void buildFeatureStates() {
    }


    protected void operatorInitialize() {
    }

    protected void operatorDestroy() {
    }

}

/*
 * Masks selected columns by shuffling their values across rows, leaving every other column and the
 * schema unchanged. presetAttributes collects the column names. innerOperate binds them to row
 * positions, copies each row's selected values into a tuple and shuffles the tuples. It then
 * writes tuple i back into row i and sends the rows out. Values from one source row stay together
 * in a tuple.
 */
package org.gardavan.oyez.op.processing.masking;

import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.ObjectUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.RowParameter;
import org.gardavan.configx.parameter.TableParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.BaseProcessOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationInterruptionException;

@OpDefiner(name = "ShuffleMasking", type = "Processing",version = "1.0", portrait = "", computionFramework = "oyez", inputPorts = {
        @Port(name = "dataIn", flowDataType = "/", option = true)}, outputPorts = {
        @Port(name = "dataOut", flowDataType = "/", option = true)}, parameters = "", compoxes = {
})
public class ShuffleMasking extends BaseProcessOperator {
    // Position in the incoming row of each entry in columns, in the same order; bound anew for
    // each input row set.
    private int[] indexes;
    private String[] columns;
    // One tuple of selected values per input row, in shuffled order; row i of the output receives
    // tuple i.
    private Object[][] shuffleObjects;

    public ShuffleMasking(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        // Column names are taken from the "columnSet" table parameter in row order, and that order
        // fixes each tuple's layout.
        TableParameter columnSetParameter = (TableParameter) parameters
                .getParameter("columnSet");
        List<RowParameter> rowParameters = columnSetParameter.getParameters();
        columns = new String[rowParameters.size()];
        indexes = new int[rowParameters.size()];
        int i = 0;
        for (RowParameter rowParameter : rowParameters) {
            columns[i] = rowParameter.getParameterValue("columnName");
            i++;
        }
    }

    @Override
    protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        return columnSetMetadata;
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
    @SuppressWarnings("rawtypes")
    protected void innerOperate() {
        PlRowSet rowSet = (PlRowSet) inputPort.read();
        int i = 0;

        ColumnSetMetadata columnSetMetadata = rowSet.getColumnSetMetadata();
        // Must run before shuffle, which reads indexes to pick the values out of each row.
        indexes = bindColumnIndexes(columnSetMetadata, columns);

        preBindColumnSetMetadata(columnSetMetadata);
        PlRowSet outSet = createRowSet(createOutputColumnSetMetadata(columnSetMetadata));

        shuffle(rowSet);
        for (Object[] objects : rowSet.getRows()) {
            // On termination the method returns without writing anything to the output port.
            if (getEngineContext().isTermination()) {
                return;
            }

            try {
                // i advances for every row, including rows that throw, so row i always pairs with
                // tuple i.
                Object[] out = innerOperate(columnSetMetadata, i++, objects);
                if (out != null) {
                    outSet.addRow(out);
                }
            } catch (Throwable throwable) {
                // When reportErrorAndRun returns true, the failing row is left out of the output
                // and the loop continues.
                if (!reportErrorAndRun(objects, throwable)) {
                    throw new OperationInterruptionException(throwable);
                }
            }
        }

        outputPort.write(outSet, inputPort.getWaterMark());
    }

    private void shuffle(PlRowSet rowSet) {
        shuffleObjects = new Object[rowSet.getRows().size()][columns.length];
        for (int index = 0; index < rowSet.getRows().size(); index++) {
            Object[] data = new Object[columns.length];
            for (int j = 0; j < columns.length; j++) {
                data[j] = rowSet.getRow(index)[indexes[j]];
            }
            shuffleObjects[index] = data;
        }
        Random rand = new Random(); //随机类
        // Fisher–Yates: walking down from the last slot, each slot swaps with a uniformly chosen
        // slot at or below it. With three tuples, i=2 picks j in 0..2, then i=1 picks j in 0..1,
        // so each of the six orders is equally likely.
        for (int i = shuffleObjects.length - 1; i > 0; i--){
            int j = rand.nextInt(i + 1);
            Object[] temp = shuffleObjects[i];
            shuffleObjects[i] = shuffleObjects[j];
            shuffleObjects[j] = temp;
        }
    }

    @Override
    protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata, int i, Object[] objects) {
        // Null or zero-length rows are returned unchanged, and their tuple goes unused.
        if (ObjectUtils.isNotEmpty(objects)) {
            Object[] data = shuffleObjects[i];
            for (int j = 0; j < indexes.length; j++) {
                // Writes into the input row itself instead of a copy.
                objects[indexes[j]] = data[j];
            }
        }
        return objects;
    }
}

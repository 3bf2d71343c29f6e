/*
 * Leave-one-out splitting: for a row set of n rows it writes n train/test pairs, the i-th pair
 * testing on row i alone and training on the other n - 1 rows. An empty row set writes nothing but
 * still marks the operator finished.
 */
package org.gardavan.oyez.op.algor.spliter;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;

public class LooSpliter extends AbstractPipelineSpliter {
    public LooSpliter(FlowNodeMetadata operatorMetadata, FlowNode parent,
                      EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    public void split(PlRowSet rowSet) {
        for (int i = 0; i < rowSet.getRowsCount(); i++) {
            split(i, rowSet);
        }
        finished = true;
    }

    /**
     * Walks the rows once, sending the row at position index to the test set and all others to
     * training. Test is written before train, and both writes carry the same watermark.
     */
    protected void split(int index, PlRowSet rowSet) {
        PlRowSet trainSet = createRowSet(trainOut, new GeneralColumnSetMetadata(rowSet.getColumnSetMetadata()));
        PlRowSet testSet = createRowSet(testOut, new GeneralColumnSetMetadata(rowSet.getColumnSetMetadata()));
        int i = 0;
        for (Object[] row : rowSet.getRows()) {
            if (i == index) {
                testSet.addRow(row);
            } else {
                trainSet.addRow(row);
            }
            i++;
        }

        String waterMark = createWaterMark();
        testOut.write(testSet, waterMark);
        trainOut.write(trainSet, waterMark);
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {

    }

    @Override
    protected void operatorInitialize() {

    }

    @Override
    protected void operatorDestroy() {

    }

}

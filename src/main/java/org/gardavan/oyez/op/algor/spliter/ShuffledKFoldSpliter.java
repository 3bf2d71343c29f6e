/*
 * Fills k-fold folds in random order: a random permutation of the row indices is walked and cut
 * into runs of calcNumInFolder rows. Fold sizes therefore match the linear spliter, but which rows
 * share a fold is shuffled.
 */
package org.gardavan.oyez.op.algor.spliter;

import java.util.ArrayList;
import java.util.List;

import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;

import smile.math.MathEx;

public class ShuffledKFoldSpliter extends AbstractKFoldSpliter {
    public ShuffledKFoldSpliter(FlowNodeMetadata operatorMetadata, FlowNode parent,
                                EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void fillFolds(PlRowSet plRowSet, List<List<Object[]>> folders) {
        int numInFolder = calcNumInFolder(plRowSet.getRowsCount());
        int[] shuffledIndexs = MathEx.permutate(plRowSet.getRowsCount());
        int folderIndex = -1;
        // The rows are put into an ArrayList so each permuted index can be fetched by position.
        List<Object[]> rows = new ArrayList<Object[]>(plRowSet.getRows());
        for (int i = 0; i < shuffledIndexs.length; i++) {
            if (i % numInFolder == 0) {
                folderIndex++;
            }
            folders.get(folderIndex).add(rows.get(shuffledIndexs[i]));
        }
    }
}

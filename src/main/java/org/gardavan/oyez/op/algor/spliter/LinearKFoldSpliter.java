/*
 * Fills k-fold folds in input order, so consecutive runs of calcNumInFolder rows go to fold 0,
 * then 1, then 2 and so on.
 */
package org.gardavan.oyez.op.algor.spliter;

import java.util.List;

import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;

public class LinearKFoldSpliter extends AbstractKFoldSpliter {
    public LinearKFoldSpliter(FlowNodeMetadata operatorMetadata, FlowNode parent,
                              EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void fillFolds(PlRowSet plRowSet, List<List<Object[]>> folders) {
        int numInFolder = calcNumInFolder(plRowSet.getRowsCount());
        int i = 0;
        int folderIndex = -1;
        for (Object[] row : plRowSet.getRows()) {
            // folderIndex starts at -1 so the first row moves it to 0; with 7 rows and capacity 3,
            // rows 0-2, 3-5 and 6 land in folds 0, 1 and 2.
            if (i % numInFolder == 0) {
                folderIndex++;
            }
            folders.get(folderIndex).add(row);
            i++;
        }
    }
}

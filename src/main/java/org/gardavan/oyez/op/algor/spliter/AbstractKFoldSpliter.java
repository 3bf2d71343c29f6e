/*
 * Splits a row set into k folds and, for each non-empty fold, writes that fold as the test set and
 * all other folds as the training set to the two output ports. split first sizes the fold list
 * with initializeFolders, then lets the subclass's fillFolds distribute the rows, then emits one
 * train/test pair per fold. k must be set through setK before split runs, because both the fold
 * count and the fold capacity are computed from it.
 */
package org.gardavan.oyez.op.algor.spliter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;

public abstract class AbstractKFoldSpliter
        extends AbstractPipelineSpliter {
    public static String PARAM_SPLIT_NUM = "splitNum";

    protected int k;

    public AbstractKFoldSpliter(FlowNodeMetadata operatorMetadata, FlowNode parent,
                                EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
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

    @Override
    public void split(PlRowSet rowSet) {
        // Rows are placed into folds once, and each non-empty fold is then used as the test set
        // exactly once.
        List<List<Object[]>> folders = initializeFolders(rowSet.getRowsCount());
        fillFolds(rowSet, folders);
        for (int i = 0; i < folders.size(); i++) {
            // Empty folds appear when rounding the capacity up fills fewer folds than were
            // created; with 10 rows and k = 6 the capacity is 2, so rows fill only 5 of the 6
            // folds.
            if (folders.get(i).isEmpty()) {
                continue;
            }
            split(i, folders, rowSet.getColumnSetMetadata());
        }
        finished = true;
    }

    /**
     * Creates min(k, rowsCount) empty folds, so a row set smaller than k gets one fold per row;
     * for 3 rows and k = 5 this yields 3 folds.
     */
    protected List<List<Object[]>> initializeFolders(int rowsCount) {
        int folderNum = k;
        if (rowsCount < k) {
            folderNum = rowsCount;
        }
        List<List<Object[]>> folders = new ArrayList<List<Object[]>>(folderNum);
        for (int i = 0; i < folderNum; i++) {
            folders.add((new LinkedList<Object[]>()));
        }
        return folders;
    }

    /**
     * Returns the ceiling of rowCount / k, used as each fold's capacity; for 10 rows and k = 4, 10
     * / 4 = 2 with remainder 2 is rounded up to 3, so the folds hold 3, 3, 3 and 1 rows. When
     * rowCount < k this gives 1, matching the one-row folds from initializeFolders.
     */
    protected int calcNumInFolder(int rowCount) {
        int num = rowCount / k;
        int m = rowCount % k;
        if (m != 0) {
            num++;
        }
        return num;
    }

    protected abstract void fillFolds(PlRowSet plRowSet,
                                      List<List<Object[]>> folders);

    /**
     * Builds new train and test row sets over copies of the column metadata, puts the fold at
     * index into test and every other fold into train, then writes test before train with one
     * shared watermark.
     */
    protected void split(int index, List<List<Object[]>> folders, ColumnSetMetadata columnSetMetadata) {
        PlRowSet trainSet = createRowSet(trainOut, new GeneralColumnSetMetadata(columnSetMetadata));
        PlRowSet testSet = createRowSet(testOut, new GeneralColumnSetMetadata(columnSetMetadata));
        int i = 0;
        for (List<Object[]> folder : folders) {
            if (i == index) {
                testSet.getRows().addAll(folder);
            } else {
                trainSet.getRows().addAll(folder);
            }
            i++;
        }

        String waterMark = createWaterMark();
        testOut.write(testSet, waterMark);
        trainOut.write(trainSet, waterMark);
    }

    /**
     * @return the k
     */
    public int getK() {
        return k;
    }

    /**
     * @param k the k to set
     */
    public void setK(int k) {
        this.k = k;
    }

}

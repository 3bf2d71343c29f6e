/*
 * Fills k-fold folds so each label value is spread across folds. Each distinct value of
 * labelColumn gets a StrataBean with its own round-robin fold cursor, and each row goes to the
 * next fold for its label that still has room below calcNumInFolder. labelColumn must be set
 * before split, and rows keep their input order within a fold.
 */
package org.gardavan.oyez.op.algor.spliter;

import java.util.List;
import java.util.Objects;

import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.datax.util.sd.RowSetUtils;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;

public class StratifiedKFoldSpliter extends AbstractKFoldSpliter {
    protected String labelColumn;

    public StratifiedKFoldSpliter(FlowNodeMetadata operatorMetadata, FlowNode parent,
                                  EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void fillFolds(PlRowSet plRowSet, List<List<Object[]>> folders) {
        int numInFolder = calcNumInFolder(plRowSet.getRowsCount());
        int labelIndex = plRowSet.getColumnSetMetadata().getColumnIndex(labelColumn);
        StrataBean[] strataBeans = buildStratas(plRowSet, labelIndex);
        int i = 0;

        for (Object[] row : plRowSet.getRows()) {
            StrataBean strataBean = findStrataBean(strataBeans, row[labelIndex]);
            List<Object[]> folder = getFolder(folders, strataBean, numInFolder);
            folder.add(row);
            i++;
        }
    }

    /**
     * Advances the label's cursor modulo the fold count and skips full folds. The loop always ends
     * because total capacity is at least the row count. Example: labels A, A, B, A with k = 2 give
     * capacity 2; A goes to folds 0 and 1, B to fold 0, and the last A finds fold 0 full and lands
     * in fold 1.
     */
    protected List<Object[]> getFolder(List<List<Object[]>> folders, StrataBean strataBean, int numInFolder) {
        List<Object[]> folder;
        do {
            folder = folders.get(strataBean.nextFolder % folders.size());
            strataBean.nextFolder++;
        } while (folder.size() >= numInFolder);
        return folder;
    }

    /**
     * Objects.equals lets a null label match a null stratum. A value not among the strata throws
     * IllegalStateException.
     */
    protected StrataBean findStrataBean(StrataBean[] strataBeans, Object category) {
        for (int i = 0; i < strataBeans.length; i++) {
            if (Objects.equals(strataBeans[i].strata, category)) {
                return strataBeans[i];
            }
        }
        throw new IllegalStateException("");
    }

    /**
     * One StrataBean per distinct label value, each with its cursor starting at fold 0.
     */
    protected StrataBean[] buildStratas(PlRowSet plRowSet, int labelIndex) {
        Object[] stratas = RowSetUtils.distinctValues(plRowSet, labelIndex);
        StrataBean[] strataBeans = new StrataBean[stratas.length];
        for (int i = 0; i < stratas.length; i++) {
            strataBeans[i] = new StrataBean();
            strataBeans[i].strata = stratas[i];
        }

        return strataBeans;
    }

    /**
     * @return the labelColumn
     */
    public String getLabelColumn() {
        return labelColumn;
    }

    /**
     * @param labelColumn the labelColumn to set
     */
    public void setLabelColumn(String labelColumn) {
        this.labelColumn = labelColumn;
    }

    /**
     * Per-label state: the label value and the next fold index to try. That index keeps growing
     * and is reduced modulo the fold count only when used.
     */
    protected class StrataBean {
        Object strata;
        int nextFolder = 0;
    }
}

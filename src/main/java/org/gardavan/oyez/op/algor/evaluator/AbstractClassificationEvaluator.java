/*
 * Adds state to the evaluator base for classification: integer label and prediction arrays,
 * posterior probabilities, and a selector for probability columns. The probability column pattern
 * is read along with the other column settings and has to be set before operatorInitialize builds
 * the selector from it.
 */
package org.gardavan.oyez.op.algor.evaluator;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.colset.ColumnNameBasedSelector;
import org.gardavan.sengee.colset.ColumnSetSelector;
import org.gardavan.sengee.colset.FilterEntry;

public abstract class AbstractClassificationEvaluator extends AbstractEvaluator {

    protected int[] labels;
    protected int[] predictions;
    protected double[][] posteriori;
    protected String probColumnsPattern;
    protected ColumnSetSelector columnSetSelector;

    public AbstractClassificationEvaluator(FlowNodeMetadata operatorMetadata,
                                  FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void readColumns() {
        super.readColumns();
        GroupParameter columnsGroup = (GroupParameter) parameters.getParameter("columns");
        String probColumnsPrefix = columnsGroup.getParameterValue("probColumnsPrefix", "prob");
        // With the default prefix "prob" the pattern becomes "prob#[w]".
        probColumnsPattern = String.format("%s%s", probColumnsPrefix, "#[w]");
    }

    @Override
    protected void operatorInitialize() {
        // The parent writes the pazo row first, so the selector is built only after that write.
        super.operatorInitialize();
        initializeSelector();
    }


    protected void initializeSelector() {
        FilterEntry[] filterEntries = new FilterEntry[1];
        filterEntries[0] = new FilterEntry(probColumnsPattern);
        // The selector is built from a single name filter holding the pattern; the false flag is
        // passed through unchanged.
        columnSetSelector = new ColumnNameBasedSelector(filterEntries, false);
    }

}

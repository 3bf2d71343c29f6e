/*
 * Base for evaluators with one input and two outputs: a port whose flow data type starts with
 * "/pazo" and a metrics port. On initialization it writes one row holding this operator object to
 * the pazo port. Settings come from the "columns" group, which gives the label and prediction
 * column names, and the "metrics" group, whose parameter names become the metric list; a missing
 * group raises a localized runtime error.
 */
package org.gardavan.oyez.op.algor.evaluator;

import java.util.LinkedList;
import java.util.List;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.Parameterization;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.oyez.op.AbstractOyezOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.port.OyezInputPort;
import org.gardavan.oyez.port.OyezOutputPort;
import org.gardavan.sengee.exception.SengeeRuntimeException;
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;
import org.gardavan.sengee.op.util.OperatorsI18nMessageResource;

public abstract class AbstractEvaluator extends AbstractOyezOperator {

    protected OyezInputPort inputPort;
    protected OyezOutputPort pazOut;
    protected OyezOutputPort metricsOut;

    protected String labelColumn;
    protected String predictColumn;
    /**
     * Metric names in parameter order; each call to readMetrics appends, so reading twice
     * duplicates entries.
     */
    protected List<String> metrics = new LinkedList<>();

    public AbstractEvaluator(FlowNodeMetadata operatorMetadata,
                                  FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        // Ports are resolved in the constructor, so a wrong port count fails when the operator is
        // created.
        checkPorts();
    }

    protected void checkPorts() {
        if (inputPorts.size() != 1) {
            throw new IllegalArgumentException(
                    String.format("Operator '%s' should have 1 input ports!", alias));
        }
        inputPort = (OyezInputPort) inputPorts.iterator().next();

        if (outputPorts.size() != 2) {
            throw new IllegalArgumentException(String
                    .format("Operator '%s' should has only 1 output port!",
                            alias));
        }

        // Any output whose type does not start with "/pazo" becomes metricsOut, and when both
        // match, the later port wins pazOut and metricsOut stays null.
        for (FlowPort port : outputPorts) {
            if (port.getFlowDataType().startsWith("/pazo")) {
                pazOut = (OyezOutputPort) port;
            } else {
                metricsOut = (OyezOutputPort) port;
            }
        }

    }

    protected void presetAttributes(GroupParameter groupParameter) {
        readColumns();
        readMetrics();
    }

    protected void readColumns() {
        GroupParameter columnsGroup = (GroupParameter) parameters.getParameter("columns");
        if (columnsGroup == null) {
            // The message key is formatted with the alias and the name of the missing group.
            throw new SengeeRuntimeException(OperatorsI18nMessageResource.format("00000001.msg", alias,
                    new Object[]{"columns"}));
        }
        // labelColumn has no default, while predictColumn falls back to "prediction".
        labelColumn = columnsGroup.getParameterValue("labelColumn");
        predictColumn = columnsGroup.getParameterValue("predictColumn", "prediction");
    }

    protected void readMetrics() {
        GroupParameter metricsGroup = (GroupParameter)parameters.getParameter("metrics");
        if (metricsGroup == null) {
            throw new SengeeRuntimeException(OperatorsI18nMessageResource.format("00000001.msg", alias,
                    new Object[]{"metrics"}));
        }
        for (Parameterization parameterization : metricsGroup.getParameters()) {
            metrics.add(parameterization.getName());
        }
    }

    protected boolean isReady() {
        return inputPort.isReady();
    }

    protected void operatorInitialize() {
        writeOutPazo();
    }

    protected void operatorDestroy() {

    }

    protected void writeOutPazo() {
        ColumnSetMetadata columnSetMetadata = ColumnSetMetadataLibrary
                .createPazoMetadata();
        PlRowSet rowSet = createRowSet(pazOut, columnSetMetadata);
        Object[] row = new Object[1];
        // The row carries this evaluator instance itself, so readers of the pazo port receive the
        // operator object.
        row[0] = this;
        rowSet.addRow(row);
        pazOut.write(rowSet);
    }

    /**
     * Replaces the configured or default prediction column name.
     */
    public void setPredictColumn(String predictColumn) {
        this.predictColumn = predictColumn;
    }
}

/*
 * Static helpers for CrossValidator that build metadata for the inner spliter and predictor nodes
 * and look up operator ports by flow data type. They also collapse per-fold metric row sets into
 * one summary row per metric. Aggregation runs in two passes: aggregateMetricSet accumulates sum,
 * max, min and a non-NaN count into a map keyed by metric name. fillOutSet then turns the sum into
 * a mean and emits the rows in the order of the first row set.
 */
package org.gardavan.oyez.op.algor.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.Parameter;
import org.gardavan.configx.parameter.TableHead;
import org.gardavan.configx.parameter.TableParameter;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.metadata.FlowPortMetadata;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.flowx.node.InputPort;
import org.gardavan.flowx.node.OutputPort;
import org.gardavan.oyez.op.OyezOperator;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.util.bizo.UUIDUtils;

public abstract class CrossValidatorHelper {

    public static FlowPortMetadata createFlowPortMetadata(String name,
            String flowDataType) {
        FlowPortMetadata flowPortMetadata = new FlowPortMetadata(name);
        flowPortMetadata.setFlowDataType(flowDataType);
        return flowPortMetadata;
    }

    /**
     * Each call gets a fresh compressed UUID as its node id; both the trainOut and testOut ports
     * carry flow type '/'.
     */
    public static FlowNodeMetadata buildSpliterMetadata(String name) {
        FlowNodeMetadata flowNodeMetadata = new FlowNodeMetadata(
                UUIDUtils.compressedUUID(), name);
        flowNodeMetadata.setParameters(new GroupParameter());
        flowNodeMetadata.getOutputPorts().add(createDataOutputPort("trainOut"));
        flowNodeMetadata.getOutputPorts().add(createDataOutputPort("testOut"));
        return flowNodeMetadata;
    }

    protected static FlowPortMetadata createOutputPort() {
        FlowPortMetadata flowPortMetadata = new FlowPortMetadata("dataOut");
        flowPortMetadata.setFlowDataType("/");
        return flowPortMetadata;
    }

    /**
     * Metadata for one InnerModelPredictor. The port name modelIn is the name SyncInvokeInputPort
     * checks, and its '/model/estimator' type matches the trainer output CrossValidator connects
     * to it.
     */
    public static FlowNodeMetadata buildModelPredictorMetadata(
            String name, String predictColumn) {
        FlowNodeMetadata flowNodeMetadata = new FlowNodeMetadata(
                UUIDUtils.compressedUUID(), name);
        flowNodeMetadata.setParameters(buildGroupParameter(predictColumn));
        flowNodeMetadata.getInputPorts().add(createModelInputPort());
        flowNodeMetadata.getInputPorts().add(createDataInputPort());
        flowNodeMetadata.getOutputPorts()
                .add(createDataOutputPort("dataOut"));
        return flowNodeMetadata;
    }

    protected static FlowPortMetadata createModelInputPort() {
        FlowPortMetadata flowPortMetadata = new FlowPortMetadata("modelIn");
        flowPortMetadata.setFlowDataType("/model/estimator");
        return flowPortMetadata;
    }

    protected static FlowPortMetadata createDataInputPort() {
        FlowPortMetadata flowPortMetadata = new FlowPortMetadata("dataIn");
        flowPortMetadata.setFlowDataType("/");
        return flowPortMetadata;
    }

    protected static FlowPortMetadata createDataOutputPort(String portName) {
        FlowPortMetadata flowPortMetadata = new FlowPortMetadata(portName);
        flowPortMetadata.setFlowDataType("/");
        return flowPortMetadata;
    }

    /**
     * The parameters are an empty featureSet table with columns modelFeature and featureName, plus
     * predictColumn, the column CrossValidator tells the evaluator to read.
     */
    protected static GroupParameter buildGroupParameter(String predictColumn) {
        GroupParameter groupParameter = new GroupParameter();
        TableParameter tableParameter = createTableParameter();
        groupParameter.addParameter(tableParameter);

        Parameter parameter = new Parameter("predictColumn");
        parameter.setValue(predictColumn);
        groupParameter.addParameter(parameter);

        return groupParameter;
    }

    protected static TableParameter createTableParameter() {
        TableHead tableHead = new TableHead();
        tableHead.addParameter(new Parameter("modelFeature"));
        tableHead.addParameter(new Parameter("featureName"));
        TableParameter tableParameter = new TableParameter("featureSet",
                tableHead);
        return tableParameter;
    }

    /**
     * metricsList needs at least one row set, because the metric keys come from the first one;
     * CrossValidator only passes lists that received a row. Names found only in later sets are
     * accumulated but not written.
     */
    public static void aggregateMetrics(PlRowSet outSet,
            String trainerName, List<PlRowSet> metricsList) {
        List<String> metricKeys = null;
        Map<String, Object[]> metricMap = new HashMap<String, Object[]>();
        for (PlRowSet metricsSet : metricsList) {
            if (metricKeys == null) {
                metricKeys = initializeMetricKeys(metricsSet);
            }
            aggregateMetricSet(trainerName, metricsSet, metricMap);
        }
        fillOutSet(outSet, metricKeys, metricMap);
    }

    protected static List<String> initializeMetricKeys(PlRowSet plRowSet) {
        // Column 0 of each row is the metric name; the order of the names sets the output row
        // order.
        List<String> metricKeys = new ArrayList<String>(plRowSet.getRowsCount());
        for (Object[] row : plRowSet.getRows()) {
            metricKeys.add((String) row[0]);
        }
        return metricKeys;
    }

    // row layout: trainer, metric, sum, max, min, count of non-NaN values
    protected static void aggregateMetricSet(String trainerName,
            PlRowSet metricsSet, Map<String, Object[]> metricMap) {
        // Each row is (metric name, Double value). Max and min start at the extreme doubles, so
        // the first value replaces both.
        for (Object[] row : metricsSet.getRows()) {
            String metric = (String) row[0];
            double value = (Double) row[1];
            Object[] outRow = metricMap.get(row[0]);
            if (outRow == null) {
                outRow = new Object[6];
                outRow[0] = trainerName;
                outRow[1] = metric;
                outRow[2] = 0d;
                outRow[3] = -Double.MAX_VALUE;
                outRow[4] = Double.MAX_VALUE;
                outRow[5] = 0d;
                metricMap.put((String) row[0], outRow);
            }
            // NaN counts as 0 in sum, max and min, but not in the count. Example: 0.8, NaN and 0.6
            // give sum 1.4, count 2, max 0.8 and min 0.
            if (Double.isNaN(value)) {
                value = 0;
            } else {
                outRow[5] = 1 + (Double) outRow[5];
            }
            outRow[2] = value + (Double) outRow[2];
            if (value > (Double) outRow[3]) {
                outRow[3] = value;
            }
            if (value < (Double) outRow[4]) {
                outRow[4] = value;
            }
        }
    }

    protected static void fillOutSet(PlRowSet outSet,
            List<String> metricKeys, Map<String, Object[]> metricMap) {
        for (String metricKey : metricKeys) {
            Object[] row = metricMap.get(metricKey);
            // A metric whose values were all NaN has count 0; dividing by 1 then gives a mean of 0
            // rather than NaN. Continuing the example, 1.4 / 2 gives 0.7.
            double count = (Double)row[5];
            if (count == 0) {
                count = 1;
            }
            // Overwrites the sum in place with the mean.
            row[2] = (Double) row[2] / count;
            Object[] oRow = new Object[5];
            // Copies trainer, metric, mean, max and min; the count column stays internal.
            System.arraycopy(row, 0, oRow, 0, 5);
            outSet.addRow(oRow);
        }
    }

    /**
     * When several ports share the type, the one the set's iterator yields first is used; if there
     * is none, an OperationRuntimeException names the operator alias.
     */
    public static InputPort getDataInPort(OyezOperator oyezOperator,
            String flowType) {
        Set<FlowPort> algoInPorts = oyezOperator
                .getInputPortByType(flowType);
        if (algoInPorts.size() == 0) {
            throw new OperationRuntimeException(String.format(
                    "Operator '%s' has no input port support data flow type '%s'!",
                    oyezOperator.getAlias(), flowType));
        }
        return (InputPort) algoInPorts.iterator().next();
    }

    /**
     * Same lookup as getDataInPort, over the output ports.
     */
    public static OutputPort getDataOutPort(OyezOperator oyezOperator,
            String flowDataType) {
        Set<FlowPort> outPorts = oyezOperator
                .getOutputPortByType(flowDataType);
        if (outPorts.size() == 0) {
            throw new OperationRuntimeException(String.format(
                    "Operator '%s' has no output port support data flow type '%s'!",
                    oyezOperator.getAlias(), flowDataType));
        }
        return (OutputPort) outPorts.iterator().next();
    }
}

/*
 * Evaluates a binary classifier. It reads every input row, turns labels and predictions into 1 for
 * the positive label and 0 otherwise, copies the selected probability columns, and writes one
 * (metric, score) row per requested metric. readColumns fixes the positive label,
 * extractCalcVectors fills the inherited arrays, and innerOperate scores them. tp, tn, fp and fn
 * come straight from a ConfusionMatrix, auc from the second probability row, and any other name
 * from Metrics applied to the matrix.
 */
package org.gardavan.oyez.op.algor.evaluator;

import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.algor.metric.classification.ConfusionMatrix;
import org.gardavan.oyez.algor.metrics.Metrics;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.colset.ColumnInfo;
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;

@OpDefiner(name = "BinaryClassificationEvaluator", type = "Analysis", version = "1.0", computionFramework = "oyez", replica = -1, inputPorts = {
        @Port(name = "dataIn", flowDataType = "/preds", option = false)}, outputPorts = {
        @Port(name = "pazOut", flowDataType = "/pazo/evaluator", option = false),
        @Port(name = "metricsOut", flowDataType = "/metrics")}, parameters = "<parameters></parameters>", compoxes = {})
public class BinaryClassificationEvaluator extends AbstractClassificationEvaluator {
// Holds the configured string, "1" by default, until extractCalcVectors replaces it with an
// Integer when the label column is integer-typed. That keeps its type the same as the cell values
// it is compared with through equals.
protected Object positiveLabel;

public BinaryClassificationEvaluator(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
    super(operatorMetadata, parent, engineContext);
}

@Override
protected void readColumns() {
    // The parent reads its columns first, and the positive label is taken from the same "columns"
    // group afterwards.
    super.readColumns();
    GroupParameter columnsGroup = (GroupParameter) parameters.getParameter("columns");
    positiveLabel = columnsGroup.getParameterValue("positiveLabel", String.valueOf(1));
}

protected void innerOperate() {
    PlRowSet rowSet = readAll(inputPort);
    // This must run before the row-set name and the ConfusionMatrix below, because it may turn
    // positiveLabel into an Integer. Printing gives the same text either way.
    extractCalcVectors(rowSet);
    String rowSetName = String.format("%s.%s(positive:%s)", this.alias, metricsOut.getAlias(), positiveLabel);
    PlRowSet outSet = new GeneralPlRowSet(rowSetName, ColumnSetMetadataLibrary.createMetricsMetadata("/metrics"));
    ConfusionMatrix confusionMatrix = new ConfusionMatrix(positiveLabel);
    confusionMatrix.calc(labels, predictions);
    for (String metric : metrics) {
        double score = 0;
        switch (metric) {
            case "auc":
                score = Metrics.score(metric, labels, posteriori[1]);
                break;
            case "tp":
                score = confusionMatrix.getTp();
                break;
            case "tn":
                score = confusionMatrix.getTn();
                break;
            case "fp":
                score = confusionMatrix.getFp();
                break;
            case "fn":
                score = confusionMatrix.getFn();
                break;
            default:
                score = Metrics.score(metric, confusionMatrix);
        }

        Object[] row = new Object[2];
        row[0] = metric;
        row[1] = score;
        outSet.addRow(row);
    }
    metricsOut.write(outSet, inputPort.getWaterMark());
}

protected void extractCalcVectors(PlRowSet plRowSet) {
    ColumnSetMetadata columnSetMetadata = plRowSet.getColumnSetMetadata();
    int labelIndex = columnSetMetadata.getColumnIndex(labelColumn);
    int predictColumnIndex = columnSetMetadata.getColumnIndex(predictColumn);
    ColumnInfo[] probs = columnSetSelector.select(columnSetMetadata);

    labels = new int[plRowSet.getRowsCount()];
    predictions = new int[plRowSet.getRowsCount()];
    posteriori = new double[2][plRowSet.getRowsCount()];
    // Example: with positive label "1" and a label cell holding Integer 1, "1".equals(1) is false,
    // so without this conversion every row would count as negative.
    if (columnSetMetadata.getColumn(labelIndex).getType() == DataTypeUtils.INTEGER_TYPE) {
        positiveLabel = Integer.valueOf(positiveLabel.toString());
    }

    int i = 0;
    for (Object[] row : plRowSet.getRows()) {
        labels[i] = row[labelIndex].equals(positiveLabel) ? 1 : 0;
        predictions[i] = row[predictColumnIndex].equals(positiveLabel) ? 1 : 0;
        for (int j = 0; j < probs.length; j++) {
            // Here posteriori is laid out by column, one array of length rowsCount per selected
            // probability column, so posteriori[1] passed to auc is a whole column.
            posteriori[j][i] = (Double) row[probs[j].getColumnIndex()];
        }
        i++;
    }
}

protected void buildFeatureStates() {

}
}

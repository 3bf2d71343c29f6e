/*
 * Evaluates a multi-class classifier. Each label and prediction is mapped to its position among
 * the distinct label values, and the selected probability columns are copied per row. A
 * ConfusionMatrix is built from the mapped positions, and one (metric, score) row is written per
 * requested metric. crossEntropy is scored from the labels and the probability matrix, spearman
 * and kendall from the two index arrays, and every other metric from the confusion matrix.
 */
package org.gardavan.oyez.op.algor.evaluator;

import java.util.Arrays;

import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.datax.util.sd.RowSetUtils;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.algor.metric.classification.ConfusionMatrix;
import org.gardavan.oyez.algor.metrics.Metrics;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.colset.ColumnInfo;
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;

@OpDefiner(name = "ClassificationEvaluator", type = "Analysis", version = "1.0", computionFramework = "oyez", replica = -1, inputPorts = {
        @Port(name = "dataIn", flowDataType = "/preds", option = false)}, outputPorts = {
        @Port(name = "pazOut", flowDataType = "/pazo/evaluator", option = false),
        @Port(name = "metricsOut", flowDataType = "/metrics")}, parameters = "<parameters></parameters>", compoxes = {})
public class ClassificationEvaluator extends AbstractClassificationEvaluator {
public ClassificationEvaluator(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
    super(operatorMetadata, parent, engineContext);
}

protected void innerOperate() {
    PlRowSet rowSet = readAll(inputPort);
    extractCalcVectors(rowSet);
    PlRowSet outSet = createRowSet(metricsOut, ColumnSetMetadataLibrary.createMetricsMetadata("/metrics"));
    // No positive label is used here; the matrix is built from the class indices that
    // extractCalcVectors produces.
    ConfusionMatrix confusionMatrix = new ConfusionMatrix();
    confusionMatrix.calc(labels, predictions);
    for (String metric : metrics) {
        double score = 0;
        switch (metric) {
            case "crossEntropy":
                score = Metrics.score(metric, labels, posteriori);
                break;
            case "spearman":
            case "kendall":
                score = Metrics.score(metric, labels, predictions);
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
    // The layout is by row, one array of probs.length probabilities per input row, unlike the
    // binary evaluator's layout of one array per column.
    posteriori = new double[plRowSet.getRowsCount()][probs.length];

    // Distinct values are taken from the label column only, so class indices follow the label
    // values present in this input.
    Object[] distValues = RowSetUtils.distinctValues(plRowSet, labelIndex);
    int i = 0;
    for (Object[] row : plRowSet.getRows()) {
        // Arrays.binarySearch gives a meaningful index only when distValues is sorted, and it
        // returns a negative number for a value that is not present. A predicted value that never
        // occurs as a label therefore gets a negative index.
        labels[i] = Arrays.binarySearch(distValues, row[labelIndex]);
        predictions[i] = Arrays.binarySearch(distValues, row[predictColumnIndex]);
        for (int j = 0; j < probs.length; j++) {
            posteriori[i][j] = (Double) row[probs[j].getColumnIndex()];
        }
        i++;
    }
}

protected void buildFeatureStates() {

}
}

/*
 * Scores a regression model. It reads all input rows, converts the actual and predicted columns to
 * double arrays, and writes one (metric, score) row per requested metric, each computed by Metrics
 * from those two arrays. The read, the conversion and the metric loop must run in that order,
 * because innerOperate reads the arrays that extractCalcVectors fills. The result set is written
 * once, with the input port's watermark.
 */
package org.gardavan.oyez.op.algor.evaluator;

import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.algor.metrics.Metrics;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;

@OpDefiner(name = "RegressionEvaluator", type = "Analysis", version = "1.0", computionFramework = "oyez", replica = -1, inputPorts = {
        @Port(name = "dataIn", flowDataType = "/preds", option = false)}, outputPorts = {
        @Port(name = "pazOut", flowDataType = "/pazo/evaluator", option = false),
        @Port(name = "metricsOut", flowDataType = "/metrics")}, parameters = "<parameters></parameters>", compoxes = {})
public class RegressionEvaluator extends AbstractEvaluator {
// These are parallel arrays sized to the row count: labels[i] is the actual value of row i and
// predictions[i] its predicted value.
protected double[] labels;
protected double[] predictions;

public RegressionEvaluator(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
    super(operatorMetadata, parent, engineContext);
}

protected void innerOperate() {
    PlRowSet rowSet = readAll(inputPort);
    extractCalcVectors(rowSet);
    PlRowSet outSet = createRowSet(metricsOut, ColumnSetMetadataLibrary.createMetricsMetadata("/metrics"));
    for (String metric : metrics) {
        double score = Metrics.score(metric, labels, predictions);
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

    labels = new double[plRowSet.getRowsCount()];
    predictions = new double[plRowSet.getRowsCount()];
    int i = 0;
    for (Object[] row : plRowSet.getRows()) {
        // convert2Double, called with a null default, turns cells of other accepted types into
        // doubles.
        labels[i] = DataTypeUtils.convert2Double(row[labelIndex], null);
        predictions[i] = DataTypeUtils.convert2Double(row[predictColumnIndex], null);
        i++;
    }
}

protected void buildFeatureStates() {

}
}

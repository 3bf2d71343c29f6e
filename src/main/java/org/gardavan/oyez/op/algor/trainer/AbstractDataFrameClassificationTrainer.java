/*
 * Trains a classifier from the whole input row set. innerOperate converts the rows into a smile
 * DataFrame and records the label column's type and any label values the conversion appends to
 * labelList. It then hands the frame to the subclass fit and writes a non-null model to the output
 * port. map2Labels is meant for use inside fit, after innerOperate has filled labelDataType and
 * labels.
 */
package org.gardavan.oyez.op.algor.trainer;

import java.util.ArrayList;
import java.util.List;

import org.gardavan.base.types.DataType;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.util.OyezRowSetUtils;
import org.gardavan.sengee.model.AbstractEstimatorModel;
import org.gardavan.sengee.model.SengeeModel;

import smile.data.DataFrame;

public abstract class AbstractDataFrameClassificationTrainer extends AbstractDataFrameTrainer {
	protected DataType labelDataType;
	protected Object[] labels;

	public AbstractDataFrameClassificationTrainer(FlowNodeMetadata operatorMetadata, FlowNode parent,
			EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

	@Override
	protected void innerOperate() {
		PlRowSet rowSet = readAll(inputPort);
		List<Object> labelList = new ArrayList<Object>();
		DataFrame dataFrame = OyezRowSetUtils.toDataFrame(rowSet, labelColumn, featureColumns, labelList);
		labelDataType = rowSet.getColumnSetMetadata().getColumn(labelColumn).getType();
		// When the conversion appends no labels, the labels field keeps its earlier value, which
		// is null on a first run.
		if (labelList.size() != 0) {
			labels = labelList.toArray();
		}
		SengeeModel sengeeModel = fit(dataFrame);
		if (sengeeModel == null) {
			return;
		}
		writeTo(outputPort, sengeeModel, inputPort.getWaterMark());
	}

	protected void map2Labels(AbstractEstimatorModel sengeeModel, int[] intLabels) {
		sengeeModel.setPredictType(labelDataType.getName());
		String[] labels = new String[intLabels.length];
		for (int i = 0; i < intLabels.length; i++) {
			// Each int is a position in labels; e.g. intLabels {1, 0} with labels {"no", "yes"}
			// gives {"yes", "no"}.
			labels[i] = this.labels[intLabels[i]].toString();
		}
		sengeeModel.setLabels(labels);
	}
}

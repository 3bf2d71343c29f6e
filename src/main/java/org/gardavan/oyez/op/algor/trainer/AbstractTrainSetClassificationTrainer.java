/*
 * Trains a classifier from a TrainSet built from all input rows. innerOperate copies the label
 * column's type and the string form of each of the set's labels into fields, then calls fit and
 * writes a non-null model out. map2Labels, meant to run inside fit, maps integer class indices
 * back to those strings by position.
 */
package org.gardavan.oyez.op.algor.trainer;

import java.io.Serializable;

import org.gardavan.base.types.DataType;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.sd.TrainSet;
import org.gardavan.sengee.model.AbstractEstimatorModel;
import org.gardavan.sengee.model.SengeeModel;

public abstract class AbstractTrainSetClassificationTrainer extends AbstractTrainSetTrainer {
	protected DataType labelDataType;
	protected String[] labels;

	public AbstractTrainSetClassificationTrainer(FlowNodeMetadata operatorMetadata, FlowNode parent,
			EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

	@Override
	protected void innerOperate() {
		PlRowSet rowSet = readAll(inputPort);
		TrainSet trainSet = new TrainSet(rowSet, labelColumn, featureColumns);
		labelDataType = trainSet.getLabelColumn().getType();
		// Labels are stored in the iteration order of trainSet.getLabels(), so an index produced
		// by fit maps correctly only if the model numbers classes in that same order.
		labels = new String[trainSet.getLabels().size()];
		int i = 0;
		for (Serializable s : trainSet.getLabels()) {
			labels[i++] = s.toString();
		}
		SengeeModel sengeeModel = fit(trainSet);
		if (sengeeModel == null) {
			return;
		}
		writeTo(outputPort, sengeeModel, inputPort.getWaterMark());
	}

	protected void map2Labels(AbstractEstimatorModel sengeeModel, int[] intLabels) {
		sengeeModel.setPredictType(labelDataType.getName());
		String[] labels = new String[intLabels.length];
		for (int i = 0; i < intLabels.length; i++) {
			// e.g. intLabels {2, 0} with labels {"a", "b", "c"} gives {"c", "a"}.
			labels[i] = this.labels[intLabels[i]];
		}
		sengeeModel.setLabels(labels);
	}
}

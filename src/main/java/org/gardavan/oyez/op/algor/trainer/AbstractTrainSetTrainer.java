/*
 * Reads every input row into a TrainSet of the label and feature columns and passes it to the
 * subclass fit. A null model means nothing is written. Otherwise the model is sent out with the
 * input's watermark.
 */
package org.gardavan.oyez.op.algor.trainer;

import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.sd.TrainSet;
import org.gardavan.sengee.model.SengeeModel;

public abstract class AbstractTrainSetTrainer extends AbstractTrainerOperator {

	public AbstractTrainSetTrainer(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

	protected void innerOperate() {
		PlRowSet rowSet = readAll(inputPort);
		TrainSet trainSet = new TrainSet(rowSet, labelColumn, featureColumns);
		SengeeModel sengeeModel = fit(trainSet);
		if (sengeeModel == null) {
			return;
		}
		writeTo(outputPort, sengeeModel, inputPort.getWaterMark());
	}

	protected abstract SengeeModel fit(TrainSet trainSet);
}

/*
 * Reads every row from the single input port, turns the label and feature columns into a smile
 * DataFrame and passes it to the subclass fit. A null model from fit means nothing is written.
 * Otherwise the model goes to the output port, tagged with the input's watermark.
 */
package org.gardavan.oyez.op.algor.trainer;

import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.util.OyezRowSetUtils;
import org.gardavan.sengee.model.SengeeModel;

import smile.data.DataFrame;

public abstract class AbstractDataFrameTrainer extends AbstractTrainerOperator {

	public AbstractDataFrameTrainer(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

	protected void innerOperate() {
		PlRowSet rowSet = readAll(inputPort);
		DataFrame dataFrame = OyezRowSetUtils.toDataFrame(rowSet, labelColumn, featureColumns);
		SengeeModel sengeeModel = fit(dataFrame);
		if (sengeeModel == null) {
			return;
		}
		writeTo(outputPort, sengeeModel, inputPort.getWaterMark());
	}

	protected abstract SengeeModel fit(DataFrame dataFrame);

}

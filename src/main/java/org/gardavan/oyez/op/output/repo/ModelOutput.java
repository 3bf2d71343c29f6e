/*
 * Stores a model arriving on "modelIn" through the model service. operatorInitialize looks up the
 * ModelService, and innerOperate reads one row set and saves the model from its first row, keyed
 * by the engine context's process graph, job and task ids plus the id of the operator that
 * produced it.
 */
package org.gardavan.oyez.op.output.repo;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.BaseOutputOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.model.SengeeModel;
import org.gardavan.sengee.service.ModelService;
import org.gardavan.sengee.util.ModelDescriptorHelper;

@OpDefiner(name = "ModelOutput", //
		type = "Output", //
		version = "1.0", //
		portrait = "", //
		computionFramework = "oyez", //
		replica = -1, //
		inputPorts = { @Port(name = "modelIn", //
				flowDataType = "/model", option = false) }, //
		outputPorts = {}, //
		parameters = "<parameters></parameters>", //
		compoxes = {} //
)
public class ModelOutput extends BaseOutputOperator {

	// Set in operatorInitialize and needed before innerOperate calls addModel.
	protected ModelService modelService;

	public ModelOutput(FlowNodeMetadata flowNodeMetadata, FlowNode parent, EngineContext engineContext) {
		super(flowNodeMetadata, parent, engineContext);
	}

	@Override
	protected void presetAttributes(GroupParameter groupParameter) {
	}

	@Override
	protected void buildFeatureStates() {

	}

	@Override
	protected void operatorInitialize() {
		modelService = getEngineContext().lookupService(ModelService.class);
	}

	@Override
	protected void operatorDestroy() {
	}

	@Override
	protected void innerOperate() {
		PlRowSet rowSet = inputPort.read();
		// Only row 0 is used, and any further rows in the set are ignored.
		Object[] row = rowSet.getRow(0);
		// Positions match the model input operators' rows: index 2 holds the model object and
		// index 3 the id of the operator that wrote it.
		SengeeModel sengeeModel = (SengeeModel) row[2];
		String operatorId = (String) row[3];
		// The model is converted back to a descriptor before storage, and the graph, job and task
		// ids come from the running context rather than from the row.
		modelService.addModel(getEngineContext().getProcessGraphId(), getEngineContext().getJobId(),
				getEngineContext().getTaskId(), operatorId, ModelDescriptorHelper.buildModelDescriptor(sengeeModel));
	}

	// This row-level overload is empty, so all of the work happens in the no-argument
	// innerOperate.
	@Override
	protected void innerOperate(String name, PlRowSet rowSet, int rowIndex, Object[] rowObjs) {
	}
}

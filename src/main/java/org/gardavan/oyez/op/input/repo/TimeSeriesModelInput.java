/*
 * Loads a stored model through the model service and writes it as a single-row row set to
 * "modelOut", typed "/model/timeSeries". With no input ports, the operator relies on its lifecycle
 * order. presetAttributes wraps the model-service parameter group, operatorInitialize obtains the
 * ModelService, and innerOperate combines the two. Calling innerOperate before either step leaves
 * a null field that loadModel dereferences.
 */
package org.gardavan.oyez.op.input.repo;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.BaseInputOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.model.ModelDescriptor;
import org.gardavan.sengee.model.SengeeModel;
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;
import org.gardavan.sengee.opa.ModelServiceParameter;
import org.gardavan.sengee.service.ModelService;
import org.gardavan.sengee.util.ModelDescriptorHelper;

@OpDefiner(name = "TimeSeriesModelInput", //
		type = "Input", //
		version = "1.0", //
		portrait = "", //
		computionFramework = "oyez", //
		replica = -1, //
		inputPorts = {}, //
		outputPorts = { //
				@Port(name = "modelOut", //
						flowDataType = "/model/timeSeries", option = true) }, //
		parameters = "<parameters></parameters>", //
		compoxes = {} //
)
public class TimeSeriesModelInput extends BaseInputOperator {

	// Source of the model id and version used in loadModel; created from the parameter group in
	// presetAttributes.
	protected ModelServiceParameter modelServiceParameter;

	// Looked up once in operatorInitialize and used only by loadModel.
	protected ModelService modelService;

	public TimeSeriesModelInput(FlowNodeMetadata flowNodeMetadata, FlowNode parent, EngineContext engineContext) {
		super(flowNodeMetadata, parent, engineContext);
	}

	@Override
	protected void presetAttributes(GroupParameter groupParameter) {
		// The cast fails with ClassCastException if the PARAM_MODEL_SERVICE entry in parameters is
		// not a group.
		GroupParameter modelServiceParameters = (GroupParameter) parameters
				.checkAndGetParameter(SengeeOperatorConstants.PARAM_MODEL_SERVICE);
		modelServiceParameter = new ModelServiceParameter(modelServiceParameters);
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
		SengeeModel sengeeModel = loadModel();
		PlRowSet rowSet = createRowSet(
				ColumnSetMetadataLibrary.createModelMetadata("/model/timeSeries"));
		// The four slots follow the "/model/timeSeries" metadata: type, algorithm, model object,
		// producing operator id. ModelOutput depends on the model being at index 2 and the id at
		// index 3.
		Object[] row = new Object[4];
		row[0] = sengeeModel.getModelType();
		row[1] = sengeeModel.getAlgor();
		row[2] = sengeeModel;
		row[3] = getId();
		rowSet.addRow(row);
		outputPort.write(rowSet);
	}

	// Asks the service for the configured id and version and turns the returned descriptor into a
	// model.
	protected SengeeModel loadModel() {
		ModelDescriptor modelDescriptor = modelService.getModel(modelServiceParameter.getModelId(),
				modelServiceParameter.getModelVersion());
		return ModelDescriptorHelper.buildStandardModel(modelDescriptor);
	}

}

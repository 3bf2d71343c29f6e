/*
 * Applies a transformer model received on a separate input port to the configured columns of each
 * data row. checkPorts tells the two inputs apart by flow data type. isReady waits for data, and
 * also for the model unless one is already held. initializeRunningParameters loads the model on
 * first use and reloads it only when the model's water mark and the data port's water mark are
 * both known and differ. innerOperate passes each whole row to the model's transform and writes
 * the results over the source columns or into extra columns appended after the input values.
 */
package org.gardavan.oyez.op.algor.discretization;

import java.util.Iterator;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.RowParameter;
import org.gardavan.configx.parameter.TableParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.f.FeatureOperatorHelper;
import org.gardavan.oyez.port.OyezInputPort;
import org.gardavan.oyez.port.OyezOutputPort;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.model.SengeeTransformerModel;

/**
 * Model transformer.
 */
@OpDefiner(name = "ModelTransformer", type = "Processing", version = "1.0", computionFramework = "oyez", inputPorts = {
		@Port(name = "modelIn", flowDataType = "/model/transformer", option = false, connectionLimit = 1),
		@Port(name = "dataIn", flowDataType = "/", option = false) }, outputPorts = {
				@Port(name = "dataOut", flowDataType = "/", option = false) }, parameters = "<parameters></parameters>", compoxes = {})
public class ModelTransformer extends DiscretizerOperator {

	protected OyezInputPort modelInputPort;
	protected SengeeTransformerModel sengeeModel;
	// Water mark of the model port when the held model was read; compared with the data port's
	// water mark to decide on a reload.
	protected String modelWaterMark;

	public ModelTransformer(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

	@Override
	protected void checkPorts() {
		if (inputPorts.size() != 2) {
			throw new IllegalArgumentException(String.format("Operator '%s' should have 2 input ports!", alias));
		}
		// The port whose flow data type is "/" becomes the data input and the other one the model
		// input.
		for (FlowPort port : inputPorts) {
			if (port.getFlowDataType().equals("/")) {
				inputPort = (OyezInputPort) port;
			} else {
				modelInputPort = (OyezInputPort) port;
			}
		}
		if (outputPorts.size() != 1) {
			throw new IllegalArgumentException(String.format("Operator '%s' should has only 1 output port!", alias));
		}
		outputPort = (OyezOutputPort) outputPorts.iterator().next();
	}

	// The model is read before the first data, so data waits until the model has come.
	@Override
	protected boolean isReady() {
		return inputPort.isReady() && (sengeeModel != null || modelInputPort.isReady());
	}

	// Reads one row set from the model port, takes the model from the third value of its first row
	// and records the port's water mark alongside it.
	protected void loadModel() {
		PlRowSet rowSet = modelInputPort.read();
		Object[] row = rowSet.getRow(0);
		sengeeModel = (SengeeTransformerModel) row[2];
		modelWaterMark = modelInputPort.getWaterMark();
	}

	@Override
	protected void initializeRunningParameters(PlRowSet rowSet) {
		if (sengeeModel == null) {
			loadModel();
		} else {
			// keep the loaded model unless the water marks differ
			if (modelWaterMark == null || inputPort.getWaterMark() == null) {
				return;
			}
			if (modelWaterMark.equals(inputPort.getWaterMark())) {
				return;
			}
			loadModel();
		}
		// Binding happens once per model object, so a model that is already bound keeps its
		// earlier feature binding.
		if (!sengeeModel.isBinded()) {
			sengeeModel.bindFeatures(rowSet.getColumnSetMetadata(), columns);
		}
		columnIndexes = FeatureOperatorHelper.bindIndexes(rowSet.getColumnSetMetadata(), columns, null);
	}

	@Override
	protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata, int row, Object[] objects) {
		Object[] out;
		// Without extra output columns the input row is reused as the output; otherwise it is
		// copied into an array widened by moreOutputColumns.
		if (moreOutputColumns == 0) {
			out = objects;
		} else {
			out = new Object[objects.length + moreOutputColumns];
			System.arraycopy(objects, 0, out, 0, objects.length);
		}
		// The result is read by column position, with entry i belonging to columns[i].
		Object[] transValues = sengeeModel.transform(objects);
		int offset = 0;
		for (int i = 0; i < columnIndexes.length; i++) {
			Object o = transValues[i];
			// A blank output name, or one equal to the source name, overwrites the source value;
			// any other name takes the next appended slot. For a 5-value row where column A has
			// output "" and column B has output "B2", A's result replaces its own value and B's
			// result lands in out[5].
			if (outputColumns[i].isEmpty() || outputColumns[i].equals(columns[i])) {
				out[columnIndexes[i]] = o;
			} else {
				out[objects.length + offset] = o;
				offset += 1;
			}
		}
		return out;
	}

	@Override
	protected Object operateColumn(int index, Object[] row) {
		return null;
	}

	@Override
	protected void presetAttributes(GroupParameter groupParameter) {
		TableParameter columnSetParameter = (TableParameter) parameters.getParameter("columnSet");
		columns = new String[columnSetParameter.getParameters().size()];
		outputColumns = new String[columns.length];
		Iterator<RowParameter> itor = columnSetParameter.getParameters().iterator();
		int i = 0;
		while (itor.hasNext()) {
			RowParameter rowParameter = itor.next();
			columns[i] = rowParameter.getParameterValue("columnName");
			outputColumns[i] = rowParameter.getParameterValue("outputColumn", "");
			i += 1;
		}
	}

}

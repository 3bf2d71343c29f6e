/*
 * Base for trainer operators. It checks for one input port and two output ports, reads the feature
 * and label column names from parameters, and supplies writeTo and writeOutPazo to the subclasses'
 * innerOperate. writeTo wraps a trained model in a one-row estimator row set. writeOutPazo runs at
 * initialization and sends a row holding the operator itself through the pazo port. The row-by-row
 * hooks are not supported, because trainers consume the whole row set at once.
 */
package org.gardavan.oyez.op.algor.trainer;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.RowParameter;
import org.gardavan.configx.parameter.TableParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.oyez.op.BaseProcessOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.port.OyezInputPort;
import org.gardavan.oyez.port.OyezOutputPort;
import org.gardavan.sengee.model.SengeeModel;
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;

public abstract class AbstractTrainerOperator extends BaseProcessOperator {
	protected OyezOutputPort pazOut;
	protected String[] featureColumns;
	protected String labelColumn;

	public AbstractTrainerOperator(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

	@Override
	protected void checkPorts() {
		if (inputPorts.size() != 1) {
			throw new IllegalArgumentException(String.format("Operator '%s' should have 1 input ports!", alias));
		}
		inputPort = (OyezInputPort) inputPorts.iterator().next();
		if (outputPorts.size() != 2) {
			throw new IllegalArgumentException(String.format("Operator '%s' should has only 2 output port!", alias));
		}
		// An output port whose flow data type starts with /pazo becomes pazOut, and any other port
		// becomes outputPort. If both ports are of one kind, the later one wins and the other
		// field is not set here.
		for (FlowPort port : outputPorts) {
			if (port.getFlowDataType().startsWith("/pazo")) {
				pazOut = (OyezOutputPort) port;
			} else {
				outputPort = (OyezOutputPort) port;
			}
		}
	}

	@Override
	protected void presetAttributes(GroupParameter groupParameter) {
		TableParameter columnSetParameter = (TableParameter) parameters.getParameter("featureSet");
		// There is one entry per table row, in table order; e.g. rows naming A then B give {"A",
		// "B"}.
		featureColumns = new String[columnSetParameter.getParameters().size()];
		int i = 0;
		for (RowParameter rowParameter : columnSetParameter.getParameters()) {
			featureColumns[i++] = rowParameter.getParameterValue("featureName");
		}
		labelColumn = parameters.getParameterValue("labelColumn");
	}

	protected void buildFeatureStates() {
	}

	@Override
	protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata, int i, Object[] objects) {
		// Trainers read the full row set in innerOperate(), so this per-row hook always throws.
		throw new UnsupportedOperationException("");
	}

	@Override
	protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
		throw new UnsupportedOperationException("");
	}

	protected void writeTo(OyezOutputPort outputPort, SengeeModel sengeeModel, String waterMark) {
		PlRowSet plRowSet = createRowSet(
				ColumnSetMetadataLibrary.createModelMetadata("/model/estimator"));
		// The four values follow the estimator model metadata: model type, algorithm, the model
		// object and this operator's id.
		Object[] data = new Object[4];
		data[0] = sengeeModel.getModelType();
		data[1] = sengeeModel.getAlgor();
		data[2] = sengeeModel;
		data[3] = getId();
		plRowSet.addRow(data);
		outputPort.write(plRowSet, waterMark);
	}

	@Override
	protected void operatorInitialize() {
		// Runs before any training output, so downstream nodes get the pazo row first. Subclasses
		// without a pazo port override writeOutPazo.
		writeOutPazo();
	}

	protected void writeOutPazo() {
		ColumnSetMetadata columnSetMetadata = ColumnSetMetadataLibrary.createPazoMetadata();
		PlRowSet rowSet = createRowSet(pazOut, columnSetMetadata);
		Object[] row = new Object[1];
		// The row carries a reference to this operator instance.
		row[0] = this;
		rowSet.addRow(row);
		pazOut.write(rowSet);
	}

	@Override
	protected void operatorDestroy() {

	}

	/**
	 * Falls back to the raw parameter while labelColumn is still null, before presetAttributes has
	 * filled it.
	 */
	public String getLabelColumn() {
		// A container validator asks before its children, this trainer among them, are initialized.
		return labelColumn != null ? labelColumn : parameters.getParameterValue("labelColumn");
	}
}

/*
 * Turns each configured numeric column into 0.0 or 1.0 by comparing its value with a threshold.
 * presetAttributes reads the column table and fills columns, outputColumns and one threshold per
 * column. Those thresholds are either one shared value copied everywhere (binMode) or each row's
 * own threshold. initializeRunningParameters then resolves the column names against the incoming
 * row set, and operateColumn handles one value at a time. A missing value stops the run with an
 * exception instead of being mapped to either class.
 */
package org.gardavan.oyez.op.algor.discretization;

import java.util.Iterator;

import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.RowParameter;
import org.gardavan.configx.parameter.TableParameter;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.datax.util.sd.RowSetUtils;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.f.FeatureOperatorHelper;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationRuntimeException;

/**
 * Binarize continuous features into binary (0 or 1) features according to a
 * threshold.
 */
@OpDefiner(name = "Binarizer", type = "Processing", version = "1.0", computionFramework = "oyez", inputPorts = {
		@Port(name = "dataIn", flowDataType = "/", option = false) }, outputPorts = {
				@Port(name = "dataOut", flowDataType = "/", option = false) }, parameters = "<parameters></parameters>", compoxes = {})
public class Binarizer extends DiscretizerOperator {
	// One threshold per entry of columns, in the same order; in binMode every entry holds the same
	// value.
	protected double[] thresholds;

	public Binarizer(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

	protected void initializeRunningParameters(PlRowSet rowSet) {
		columnIndexes = FeatureOperatorHelper.bindIndexes(rowSet.getColumnSetMetadata(), columns, null);
	}

	// Values below the threshold give 0.0 and values equal to or above it give 1.0; with threshold
	// 0.5, 0.4 gives 0.0 and 0.5 gives 1.0.
	protected Object operateColumn(int index, Object[] row) {
		// A single-entry array serves every index through thresholds[0]; a longer one is indexed
		// by the column's position.
		double threshold = thresholds[0];
		if (thresholds.length > 1) {
			threshold = thresholds[index];
		}
		Object obj = row[columnIndexes[index]];
		if (RowSetUtils.isMissingValue(obj)) {
			throw new OperationRuntimeException(String.format("The column %s has missing value!", columns[index]));
		}
		Double value = DataTypeUtils.convert2Double(obj, null);
		return value < threshold ? 0d : 1d;
	}

	@Override
	protected void presetAttributes(GroupParameter groupParameter) {
		boolean binMode = parameters.getParameterValueAsBoolean("binMode");
		double threshold = 0d;
		// In binMode one threshold parameter covers all columns, and it is copied into every slot
		// after the loop below.
		if (binMode) {
			threshold = parameters.getParameterValueAsDouble("threshold");
		}
		TableParameter columnSetParameter = (TableParameter) parameters.getParameter("columnSet");
		columns = new String[columnSetParameter.getParameters().size()];
		outputColumns = new String[columns.length];
		thresholds = new double[columns.length];
		Iterator<RowParameter> itor = columnSetParameter.getParameters().iterator();
		int i = 0;
		while (itor.hasNext()) {
			RowParameter rowParameter = itor.next();
			// Without binMode each row of the column table supplies its own threshold, stored at
			// the same index as its column name.
			if (!binMode) {
				thresholds[i] = rowParameter.getParameterValueAsDouble("threshold");
			}
			columns[i] = rowParameter.getParameterValue("columnName");
			outputColumns[i] = rowParameter.getParameterValue("outputColumn", "");
			i += 1;
		}
		if (binMode) {
			for (i = 0; i < thresholds.length; i++) {
				thresholds[i] = threshold;
			}
		}
	}

}

/*
 * Rescales each configured numeric column linearly from a range [min, max] onto [translation,
 * translation + scale]. presetAttributes reads the columns, scale and translation, plus a fixed
 * range shared by all columns when rangeMode is on. initializeRunningParameters binds the columns
 * and, when no fixed range is set, scans every row to find each column's own min and max.
 * operateColumn then applies the formula to each value. Missing values raise an exception.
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
 * Transforms features by scaling each feature to a given range.
 */
@OpDefiner(name = "MinMaxScaler", type = "Processing", version = "1.0", computionFramework = "oyez", inputPorts = {
		@Port(name = "dataIn", flowDataType = "/", option = false) }, outputPorts = {
				@Port(name = "dataOut", flowDataType = "/", option = false) }, parameters = "<parameters></parameters>", compoxes = {})
public class MinMaxScaler extends DiscretizerOperator {
	// Per-column lower and upper bounds, indexed like columnIndexes.
	protected double[] mins;
	protected double[] maxes;
	// Shared bounds: either the configured range, or sentinel starting values that any data value
	// replaces during the scan.
	protected double min = Double.MAX_VALUE;
	protected double max = -Double.MAX_VALUE;
	// Taken from rangeMode; when true the data is not scanned and both bounds come from
	// parameters.
	protected boolean manual = false;
	protected double scale;
	protected double translation;

	public MinMaxScaler(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

	@Override
	protected Object operateColumn(int index, Object[] row) {
		Object obj = row[columnIndexes[index]];
		if (RowSetUtils.isMissingValue(obj)) {
			throw new OperationRuntimeException(String.format("The column %s has missing value!", columns[index]));
		}
		Double value = DataTypeUtils.convert2Double(obj, null);
		if (mins[index] == maxes[index]) {
			// A column whose bounds are equal maps every value to translation instead of dividing
			// by zero.
			return translation;
		}
		// With min 0, max 10, scale 2 and translation -1, the value 5 gives (5 - 0) / 10 * 2 - 1 =
		// 0.
		return (value - mins[index]) / (maxes[index] - mins[index]) * scale + translation;
	}

	@Override
	protected void initializeRunningParameters(PlRowSet rowSet) {
		columnIndexes = FeatureOperatorHelper.bindIndexes(rowSet.getColumnSetMetadata(), columns, null);
		mins = new double[columnIndexes.length];
		maxes = new double[columnIndexes.length];
		// Every column starts from the shared bounds; these are final in manual mode and serve
		// only as starting points for the scan otherwise.
		for (int i = 0; i < mins.length; i++) {
			mins[i] = min;
			maxes[i] = max;
		}
		if (!manual) {
			for (int i = 0; i < columnIndexes.length; i++) {
				innerOperate(rowSet, i);
			}
		}
	}

	// Widens mins[index] and maxes[index] over all rows of the row set. It is skipped in manual
	// mode, so there values outside the fixed range map outside the target range.
	protected void innerOperate(PlRowSet rowSet, int index) {
		int columnIndex = columnIndexes[index];
		for (Object[] row : rowSet.getRows()) {
			Object obj = row[columnIndex];
			if (RowSetUtils.isMissingValue(obj)) {
				throw new OperationRuntimeException(String.format("The column %s has missing value!", columns[index]));
			}
			Double value = DataTypeUtils.convert2Double(obj, null);
			mins[index] = mins[index] > value.doubleValue() ? value.doubleValue() : mins[index];
			maxes[index] = maxes[index] > value.doubleValue() ? maxes[index] : value.doubleValue();
		}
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
		manual = parameters.getParameterValueAsBoolean("rangeMode");
		if (manual) {
			min = parameters.getParameterValueAsDouble("minValue");
			max = parameters.getParameterValueAsDouble("maxValue");
		}
		scale = parameters.getParameterValueAsDouble("scale");
		translation = parameters.getParameterValueAsDouble("translation");
	}

}

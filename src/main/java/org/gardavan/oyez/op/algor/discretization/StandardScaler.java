/*
 * Standardizes chosen numeric columns by subtracting each column's weighted mean and dividing by
 * its weighted population standard deviation, and either step can be turned off.
 * initializeRunningParameters binds the columns and makes one pass per column to compute the mean
 * and deviation, using that column's weight from the metadata. operateColumn then transforms each
 * row's value with them. presetAttributes must run first, because it sets columns, outputColumns
 * and the withMean and withStd flags that both passes read.
 */
package org.gardavan.oyez.op.algor.discretization;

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
import org.gardavan.sengee.util.SengeeColumnSetMetadataUtils;

@OpDefiner(name = "StandardScaler", type = "Processing", version = "1.0", computionFramework = "oyez", inputPorts = @Port(name = "dataIn", flowDataType = "/", option = false), outputPorts = @Port(name = "dataOut", flowDataType = "/", option = false), parameters = "<parameters></parameters>", compoxes = {})
public class StandardScaler extends DiscretizerOperator {
	// means and stdDevs are filled only when the matching flag is set, and operateColumn reads
	// each one only under the same flag.
	protected double[] means;
	protected double[] stdDevs;
	protected boolean withMean = true;
	protected boolean withStd = true;

	public StandardScaler(FlowNodeMetadata operatorMetadata, FlowNode parent,
			EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

	@Override
	protected Object operateColumn(int index, Object[] row) {
		Object obj = row[columnIndexes[index]];
		// A missing value stops the run here, just as it does while the statistics are learned.
		if (RowSetUtils.isMissingValue(obj)) {
			throw new OperationRuntimeException(String.format(
					"The column %s has missing value!", columns[index]));
		}
		Double value = DataTypeUtils.convert2Double(obj, null);
		double d = value;
		if (withMean) {
			d -= means[index];
		}
		if (withStd) {
			d /= stdDevs[index];
		}
		return d;
	}

	@Override
	protected void initializeRunningParameters(PlRowSet rowSet) {
		this.columnIndexes = FeatureOperatorHelper.bindIndexes(
				rowSet.getColumnSetMetadata(), columns, null);
		means = new double[columnIndexes.length];
		stdDevs = new double[columnIndexes.length];
		double[] weights = SengeeColumnSetMetadataUtils
				.getColumnsWeights(rowSet.getColumnSetMetadata());
		for (int i = 0; i < columnIndexes.length; i++) {
			// The weights array is indexed by position in the input, hence columnIndexes[i] rather
			// than i.
			innerOperate(rowSet, i, weights[columnIndexes[i]]);
		}
	}

	protected void innerOperate(PlRowSet rowSet, int index, double weight) {
		double mean = 0;
		// NaN marks that no row has been seen yet; the first row sets mean to its own value and
		// variance to 0.
		double var = Double.NaN;
		double sumWeights = 0;
		final int columnIndex = columnIndexes[index];
		for (Object[] row : rowSet.getRows()) {
			Object obj = row[columnIndex];
			if (RowSetUtils.isMissingValue(obj)) {
				throw new OperationRuntimeException(String.format(
						"The column %s has missing value!", columns[index]));
			}
			Double value = DataTypeUtils.convert2Double(obj, null);
			if (Double.isNaN(var)) {
				mean = value;
				sumWeights = weight;
				var = 0;
			} else {
				// Weighted incremental update: with weight 1 and values 2, 4, 6, mean goes 2, 3, 4
				// and var goes 0, 2, 8, so the deviation is sqrt(8 / 3), about 1.633. One column
				// has a single weight, so any nonzero weight cancels out and gives the same
				// figures.
				final double delta = weight * (value - mean);
				sumWeights += weight;
				mean += delta / sumWeights;
				var += delta * (value - mean);
			}
		}
		if (withMean) {
			means[index] = mean;
		}
		if (withStd) {
			// Dividing by sumWeights rather than sumWeights minus one gives the population
			// deviation, not the sample deviation.
			stdDevs[index] = Math.sqrt(var / sumWeights);
		}
	}

	@Override
	protected void presetAttributes(GroupParameter groupParameter) {
		TableParameter columnSetParameter = (TableParameter) parameters
				.getParameter("columnSet");
		columns = new String[columnSetParameter.getParameters().size()];
		outputColumns = new String[columns.length];
		int i = 0;
		for (RowParameter rowParameter : columnSetParameter.getParameters()) {
			columns[i] = rowParameter.getParameterValue("columnName");
			outputColumns[i] = rowParameter.getParameterValue("outputColumn",
					"");
			i++;
		}
		// Both flags default to true when they are absent.
		withMean = parameters.getParameterValueAsBoolean("withMean", true);
		withStd = parameters.getParameterValueAsBoolean("withStd", true);
	}
}

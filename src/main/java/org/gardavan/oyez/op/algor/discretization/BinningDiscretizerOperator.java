/*
 * Maps each configured numeric column to the index of the bin its value falls in, using cut points
 * given per column as a comma-separated list. presetAttributes builds a BinningColumn for each
 * configured row. Its cut points are padded with negative and positive infinity, so every finite
 * value lands in some bin. initializeRunningParameters matches these bins to the incoming columns.
 * operateColumn looks each value up with findBinning and returns the bin number as a double.
 * Missing values raise an exception.
 */
package org.gardavan.oyez.op.algor.discretization;

import java.util.Iterator;

import org.gardavan.base.types.DataTypeName;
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
import org.gardavan.sengee.colset.ColumnInfo;
import org.gardavan.sengee.exception.OperationRuntimeException;

/**
 * Binning discretizer.
 */
@OpDefiner(name = "BinningDiscretizer", type = "Processing", version = "1.0", computionFramework = "oyez", inputPorts = {
		@Port(name = "dataIn", flowDataType = "/", option = false) }, outputPorts = {
				@Port(name = "dataOut", flowDataType = "/", option = false) }, parameters = "<parameters></parameters>", compoxes = {})
public class BinningDiscretizerOperator extends DiscretizerOperator {
	// Bin definitions, kept at the same positions as columnIndexes once
	// initializeRunningParameters has run.
	protected BinningColumn[] binningColumns;

	public BinningDiscretizerOperator(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

	protected void initializeRunningParameters(PlRowSet rowSet) {
		ColumnInfo[] columnInfos = FeatureOperatorHelper.bindColumnInfos(rowSet.getColumnSetMetadata(), columns,
				binningColumns);
		columnIndexes = FeatureOperatorHelper.toColumnIndexes(columnInfos);
		// columnIndexes and binningColumns are both taken from the same columnInfos, so index i in
		// one refers to the same column as index i in the other.
		binningColumns = (BinningColumn[]) FeatureOperatorHelper.toPayloads(columnInfos,
				new BinningColumn[columnInfos.length]);
	}

	protected Object operateColumn(int index, Object[] row) {
		Object obj = row[columnIndexes[index]];
		if (RowSetUtils.isMissingValue(obj)) {
			throw new OperationRuntimeException(String.format("The column %s has missing value!", columns[index]));
		}
		Double value = DataTypeUtils.convert2Double(obj, null);
		// The int bin number is widened to double, so bin 2 is emitted as 2.0.
		return (double) binningColumns[index].findBinning(value);
	}

	@Override
	protected void presetAttributes(GroupParameter groupParameter) {
		TableParameter columnSetParameter = (TableParameter) parameters.getParameter("columnSet");
		columns = new String[columnSetParameter.getParameters().size()];
		outputColumns = new String[columns.length];
		binningColumns = new BinningColumn[columns.length];
		Iterator<RowParameter> itor = columnSetParameter.getParameters().iterator();
		int i = 0;
		while (itor.hasNext()) {
			RowParameter rowParameter = itor.next();
			columns[i] = rowParameter.getParameterValue("columnName");
			outputColumns[i] = rowParameter.getParameterValue("outputColumn", "");
			String paramValue = rowParameter.getParameterValue("cutPoints");
			// Each row's cutPoints string is parsed and padded at once, so a malformed value fails
			// while parameters are set, before any data is read.
			binningColumns[i] = new BinningColumn(columns[i], toCutPoints(paramValue));
			i += 1;
		}
	}

	// Splits on commas and converts every piece to a double, so "1,5" gives {1.0, 5.0}; the order
	// is kept as written and is not sorted here.
	protected double[] toCutPoints(String paramValue) {
		String[] segs = paramValue.split(",");
		double[] cutPoints = new double[segs.length];
		for (int i = 0; i < segs.length; i++) {
			cutPoints[i] = (Double) DataTypeUtils.convertTo(segs[i], DataTypeName.Double, null);
		}
		return cutPoints;
	}

	protected class BinningColumn {
		protected String column;
		protected double[] cutPoints;

		public BinningColumn(String column, double[] cutPoints) {
			this.column = column;
			this.cutPoints = adjustCutPoints(cutPoints);
		}

		// Pads the cut points with -Infinity and +Infinity bounds when missing.
		protected double[] adjustCutPoints(double[] cutPoints) {
			// For {1, 5} both bounds are absent, so l grows from 2 to 4 and the result is
			// {-Infinity, 1, 5, +Infinity}; an array that already holds both bounds is returned
			// unchanged.
			int l = cutPoints.length;
			boolean ni = false;
			boolean pi = false;
			if (cutPoints[0] != Double.NEGATIVE_INFINITY) {
				l += 1;
				ni = true;
			}
			if (cutPoints[cutPoints.length - 1] != Double.POSITIVE_INFINITY) {
				l += 1;
				pi = true;
			}
			if (l == cutPoints.length) {
				return cutPoints;
			}
			double[] cps = new double[l];
			int offset = 0;
			if (ni) {
				cps[offset] = Double.NEGATIVE_INFINITY;
				offset += 1;
			}
			System.arraycopy(cutPoints, 0, cps, offset, cutPoints.length);
			offset += cutPoints.length;
			if (pi) {
				cps[offset] = Double.POSITIVE_INFINITY;
			}
			return cps;
		}

		/**
		 * Returns the position of the first cut point greater than the value, minus one, so bin i
		 * covers [cutPoints[i], cutPoints[i+1]). With {-Infinity, 1, 5, +Infinity}, 0.5 gives 0, 3
		 * gives 1 and 7 gives 2. A value not below any cut point falls through to cutPoints.length
		 * - 1.
		 */
		public int findBinning(double value) {
			for (int i = 0; i < cutPoints.length; i++) {
				if (value < cutPoints[i]) {
					return i - 1;
				}
			}
			return cutPoints.length - 1;
		}
	}
}

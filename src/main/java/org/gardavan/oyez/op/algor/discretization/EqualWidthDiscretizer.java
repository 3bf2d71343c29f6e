/*
 * Splits each configured numeric column into a number of equal-width bins between that column's
 * smallest and largest value, and emits the bin index as a double. presetAttributes creates a
 * BinningColumn per configured row, using either a shared bin count (binningMode) or the row's own
 * columnNumBins. initializeRunningParameters binds the bins to the incoming columns, then scans
 * every row of the row set to find min and max and compute the splits. operateColumn maps values
 * through findBinning. buildSengeeModel packs the per-column splits into a BucketModel for the
 * model output port. Missing values raise an exception both while scanning and while mapping.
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
import org.gardavan.sengee.colset.ColumnInfo;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.model.SengeeModel;
import org.gardavan.sengee.op.model.discretization.BucketModel;

/**
 * Equal width discretizer.
 */
@OpDefiner(name = "EqualWidthDiscretizer", type = "Processing", version = "1.0", computionFramework = "oyez", inputPorts = {
		@Port(name = "dataIn", flowDataType = "/", option = false) }, outputPorts = {
				@Port(name = "dataOut", flowDataType = "/", option = false),
				@Port(name = "modelOut", flowDataType = "/model/transformer", option = false) }, parameters = "<parameters></parameters>", compoxes = {})
public class EqualWidthDiscretizer extends ModelableProcessOperator {

	// Per-column bin state (count, observed range and boundaries), lined up with columnIndexes
	// after binding.
	protected BinningColumn[] binningColumns;

	public EqualWidthDiscretizer(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

	@Override
	protected void initializeRunningParameters(PlRowSet rowSet) {
		ColumnInfo[] columnInfos = FeatureOperatorHelper.bindColumnInfos(rowSet.getColumnSetMetadata(), columns,
				binningColumns);
		columnIndexes = FeatureOperatorHelper.toColumnIndexes(columnInfos);
		binningColumns = (BinningColumn[]) FeatureOperatorHelper.toPayloads(columnInfos,
				new BinningColumn[columnInfos.length]);
		// Splits are recomputed from the current row set each time this runs, and only after
		// binningColumns has been reordered to match columnIndexes.
		initializeBinningColumns(rowSet);
	}

	@Override
	protected Object operateColumn(int index, Object[] row) {
		Object obj = row[columnIndexes[index]];
		if (RowSetUtils.isMissingValue(obj)) {
			throw new OperationRuntimeException(String.format("The column %s has missing value!", columns[index]));
		}
		Double value = DataTypeUtils.convert2Double(obj, null);
		return (double) binningColumns[index].findBinning(value);
	}

	protected void initializeBinningColumns(PlRowSet rowSet) {
		for (int i = 0; i < columnIndexes.length; i++) {
			initializeBinningColumn(rowSet, i);
		}
	}

	// Starting min at Double.MAX_VALUE and max at -Double.MAX_VALUE lets the first value replace
	// both; an empty row set leaves both sentinels in place.
	protected void initializeBinningColumn(PlRowSet rowSet, int index) {
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		int columnIndex = columnIndexes[index];
		for (Object[] row : rowSet.getRows()) {
			Object obj = row[columnIndex];
			if (RowSetUtils.isMissingValue(obj)) {
				throw new OperationRuntimeException(String.format("The column %s has missing value!", columns[index]));
			}
			Double value = DataTypeUtils.convert2Double(obj, null);
			min = min > value.doubleValue() ? value.doubleValue() : min;
			max = max > value.doubleValue() ? max : value.doubleValue();
		}
		binningColumns[index].min = min;
		binningColumns[index].max = max;
		binningColumns[index].calcBinningRanges();
	}

	@Override
	protected void presetAttributes(GroupParameter groupParameter) {
		TableParameter columnSetParameter = (TableParameter) parameters.getParameter("columnSet");
		boolean binningMode = parameters.getParameterValueAsBoolean("binningMode");
		int numBins = 0;
		// In binningMode one numBins value is shared by every column; otherwise it is overwritten
		// per row from columnNumBins before each BinningColumn is created.
		if (binningMode) {
			numBins = parameters.getParameterValueAsInt("numBins");
		}
		columns = new String[columnSetParameter.getParameters().size()];
		outputColumns = new String[columns.length];
		binningColumns = new BinningColumn[columns.length];
		Iterator<RowParameter> itor = columnSetParameter.getParameters().iterator();
		int i = 0;
		while (itor.hasNext()) {
			RowParameter rowParameter = itor.next();
			columns[i] = rowParameter.getParameterValue("columnName");
			outputColumns[i] = rowParameter.getParameterValue("outputColumn", "");
			if (!binningMode) {
				numBins = rowParameter.getParameterValueAsInt("columnNumBins");
			}
			binningColumns[i] = new BinningColumn(columns[i], numBins);
			i += 1;
		}
	}

	@Override
	protected SengeeModel buildSengeeModel() {
		// Splits go into the model per column in the order of binningColumns, and each entry is
		// the same array that the BinningColumn uses for its own lookups.
		BucketModel bucketModel = new BucketModel(alias);
		bucketModel.setAlgor(this.getClass().getSimpleName());
		bucketModel.setFeatureNames(columns);
		boolean[] columnTypes = new boolean[columns.length];
		for (int i = 0; i < columns.length; i++) {
			columnTypes[i] = true;
		}
		bucketModel.setOnlyNumberFeatures(true);
		double[][] bucketSplits = new double[binningColumns.length][];
		for (int i = 0; i < binningColumns.length; i++) {
			bucketSplits[i] = binningColumns[i].getSplits();
		}
		bucketModel.setBucketSplits(bucketSplits);
		return bucketModel;
	}

	protected class BinningColumn {
		protected String column;
		protected int numBins;
		protected double min;
		protected double max;
		protected double[] splits;

		public BinningColumn(String column, int numBins) {
			this.column = column;
			this.numBins = numBins;
			// The array always holds numBins + 1 boundaries: numBins lower edges followed by max
			// as the final upper edge.
			splits = new double[numBins + 1];
		}

		/**
		 * With min 0, max 10 and numBins 4, the step is 2.5 and splits become {0, 2.5, 5, 7.5,
		 * 10}.
		 */
		public void calcBinningRanges() {
			double size = max - min;
			double stepSize = size / numBins;
			double split = min;
			for (int i = 0; i < numBins; i++) {
				splits[i] = split;
				split += stepSize;
			}
			// The last boundary is set to max directly rather than to the accumulated sum, so
			// rounding from repeated additions cannot move it and the equality check in
			// findBinning still matches the maximum.
			splits[numBins] = max;
		}

		public double[] getSplits() {
			return splits;
		}

		/**
		 * Bin i covers [splits[i], splits[i+1]); with splits {0, 2.5, 5, 7.5, 10}, 5 gives 2 and
		 * 10 reaches bin 3 through the equality check below. A value below min returns -1 from the
		 * first comparison, and a value above max returns -1 at the end.
		 */
		public int findBinning(double value) {
			// When every scanned value was equal the range has zero width, so every value goes to
			// bin 0.
			if (min == max) {
				return 0;
			}
			for (int i = 0; i < splits.length; i++) {
				if (value < splits[i]) {
					return i - 1;
				}
			}
			// the maximum value belongs to the last bin
			if (value == splits[splits.length - 1]) {
				return splits.length - 2;
			}
			return -1;
		}
	}
}

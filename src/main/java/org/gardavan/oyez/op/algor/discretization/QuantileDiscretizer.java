/*
 * Learns equal-frequency bucket boundaries for each chosen numeric column, replaces its values
 * with bucket numbers, and also emits the boundaries as a BucketModel. presetAttributes reads
 * column names, output names and bin counts, and allocates bucketSplits.
 * initializeRunningParameters then binds the columns and computes each column's splits from a
 * sorted duplicate of the input. operateColumn maps each row's value to a bucket using those
 * splits, and buildSengeeModel packages them. A missing value in a chosen column stops the run
 * with an OperationRuntimeException, both while learning and while mapping.
 */
package org.gardavan.oyez.op.algor.discretization;

import java.io.Serializable;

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

@OpDefiner(name = "QuantileDiscretizer", type = "Processing", version = "1.0", computionFramework = "oyez", inputPorts = @Port(name = "dataIn", flowDataType = "/", option = false), outputPorts = {
		@Port(name = "dataOut", flowDataType = "/", option = false),
		@Port(name = "modelOut", flowDataType = "/model/transformer", option = false) }, parameters = "<parameters></parameters>", compoxes = {})
public class QuantileDiscretizer extends ModelableProcessOperator {
	protected Integer[] binningNums;
	// Per column, numBins + 1 boundaries taken from the column's values in sorted order;
	// operateColumn treats them as ascending.
	protected double[][] bucketSplits;

	public QuantileDiscretizer(FlowNodeMetadata operatorMetadata,
			FlowNode parent, EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

	@Override
	protected Object operateColumn(int index, Object[] row) {
		Object obj = row[columnIndexes[index]];
		if (RowSetUtils.isMissingValue(obj)) {
			throw new OperationRuntimeException(String.format(
					"The column %s has missing value!", columns[index]));
		}
		double[] splits = bucketSplits[index];
		Double value = DataTypeUtils.convert2Double(obj, null);
		// Bucket i covers [splits[i], splits[i+1]). With splits [1, 3, 5, 9], the value 4 first
		// falls below splits[2] and gets bucket 1, and the value 0 falls below splits[0] and gets
		// -1.
		for (int i = 0; i < splits.length; i++) {
			if (value < splits[i]) {
				return i - 1;
			}
		}
		// The top boundary is inclusive, so 9 lands in the last bucket, 2, while anything above it
		// gets -1.
		if (value == splits[splits.length - 1]) {
			return splits.length - 2;
		}
		return -1;
	}

	@Override
	protected void initializeRunningParameters(PlRowSet rowSet) {
		ColumnInfo[] columnInfos = FeatureOperatorHelper.bindColumnInfos(
				rowSet.getColumnSetMetadata(), columns,
				(Serializable[]) binningNums);
		this.columnIndexes = FeatureOperatorHelper.toColumnIndexes(columnInfos);
		// Bin counts are read back from the bound infos so that each count stays aligned with
		// columnIndexes.
		binningNums = (Integer[]) FeatureOperatorHelper.toPayloads(columnInfos,
				new Integer[columnInfos.length]);
		// Sorting happens on a duplicate, so the input row set keeps its row order for the later
		// per-row pass.
		PlRowSet cpRowSet = RowSetUtils.duplicate(rowSet);
		for (int i = 0; i < columnIndexes.length; i++) {
			innerOperate(cpRowSet, i);
		}
	}

	protected void innerOperate(PlRowSet rowSet, int index) {
		final int columnIndex = columnIndexes[index];
		RowSetUtils.sortByColumn(rowSet, columnIndex);
		final int numBins = binningNums[index];
		final double[] splits = new double[numBins + 1];
		int i = 0;
		double boundary = 0d;
		double binning = 0d;
		double last = 0d;
		for (Object[] row : rowSet.getRows()) {
			Object obj = row[columnIndex];
			if (RowSetUtils.isMissingValue(obj)) {
				throw new OperationRuntimeException(String.format(
						"The column %s has missing value!", columns[index]));
			}
			double d = DataTypeUtils.convert2Double(obj, null);
			// boundary is the row position where the next bin starts, rowsCount * binning /
			// numBins. For 10 rows and 3 bins, the splits take the values at rows 0, 4 and 7, and
			// the final slot takes row 9's value.
			if (i >= boundary) {
				splits[(int) binning] = d;
				binning++;
				boundary = rowSet.getRowsCount() * binning / numBins;
			}
			last = d;
			i++;
		}
		// The last split is the final, largest value seen, which closes the top bin.
		splits[(int) binning] = last;
		// bucketSplits is allocated in presetAttributes, which must have run before this.
		this.bucketSplits[index] = splits;
	}

	@Override
	protected void presetAttributes(GroupParameter groupParameter) {
		TableParameter columnSetParameter = (TableParameter) parameters
				.getParameter("columnSet");
		// When binningMode is true, one numBins applies to every column; when false, columnNumBins
		// is read from each row of the table.
		boolean binningMode = parameters
				.getParameterValueAsBoolean("binningMode");
		int numBins = 0;
		if (binningMode) {
			numBins = parameters.getParameterValueAsInt("numBins");
		}
		columns = new String[columnSetParameter.getParameters().size()];
		outputColumns = new String[columns.length];
		bucketSplits = new double[columns.length][];
		binningNums = new Integer[columns.length];
		int i = 0;
		for (RowParameter rowParameter : columnSetParameter.getParameters()) {
			columns[i] = rowParameter.getParameterValue("columnName");
			outputColumns[i] = rowParameter.getParameterValue("outputColumn",
					"");
			if (!binningMode) {
				numBins = rowParameter.getParameterValueAsInt("columnNumBins");
			}
			binningNums[i] = numBins;
			i++;
		}
	}

	@Override
	protected SengeeModel buildSengeeModel() {
		BucketModel bucketModel = new BucketModel(this.alias);
		bucketModel.setAlgor(this.getClass().getSimpleName());
		bucketModel.setFeatureNames(columns);
		final boolean[] columnTypes = new boolean[columns.length];
		for (int i = 0; i < columns.length; i++) {
			columnTypes[i] = true;
		}
		bucketModel.setOnlyNumberFeatures(true);
		// The model carries the same splits that operateColumn uses, with feature names in columns
		// order.
		bucketModel.setBucketSplits(bucketSplits);
		return bucketModel;
	}
}

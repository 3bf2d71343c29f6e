/*
 * One-hot encodes each chosen input column through the per-column hooks of DiscretizerOperator.
 * The result goes to the column's named output column or, when that name is empty, back into the
 * input column. initializeRunningParameters binds the configured names to the input, records their
 * indexes and builds one EncoderColumn per column from its distinct values. operateColumn then
 * looks up each row's value and notes the vector length, and write stamps those lengths onto the
 * output columns as their scale before passing the data on. presetAttributes must run first,
 * because it fills columns and outputColumns from the columnSet table.
 */
package org.gardavan.oyez.op.algor.discretization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.math3.linear.SparseRealVector;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.RowParameter;
import org.gardavan.configx.parameter.TableParameter;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.datax.util.sd.RowSetUtils;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.f.FeatureOperatorHelper;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.colset.ColumnInfo;
import org.gardavan.sengee.op.algor.discretization.OneHotEncoderDescriptor;
import org.gardavan.sengee.vector.StringableSparseVector;

@OpDefiner(name = "OneHotEncoder", type = "Processing", version = "1.0", computionFramework = "oyez", inputPorts = @Port(name = "dataIn", flowDataType = "/", option = false), outputPorts = @Port(name = "dataOut", flowDataType = "/", option = false), parameters = "<parameters></parameters>", compoxes = {})
public class OneHotEncoder extends DiscretizerOperator {
	protected ColumnInfo[] columnInfos;
	protected EncoderColumn[] encoderColumns;
	// Vector length per column, set by operateColumn; it stays 0 for a column until a row has been
	// encoded.
	protected int[] dimisions;

	public OneHotEncoder(FlowNodeMetadata operatorMetadata, FlowNode parent,
			EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

	@Override
	protected Object operateColumn(int index, Object[] row) {
		int columnIndex = columnInfos[index].getColumnIndex();
		Object obj = row[columnIndex];
		SparseRealVector sparseVector = encoderColumns[index]
				.findEncodeValue(obj);
		// All vectors from one encoder have the same length, so overwriting this on every row
		// always leaves the column's distinct-value count.
		dimisions[index] = sparseVector.getDimension();
		return sparseVector;
	}

	@Override
	protected ColumnSetMetadata createOutputColumnSetMetadata(
			ColumnSetMetadata columnSetMetadata) {
		return OneHotEncoderDescriptor.createOutputColumnSetMetadata(
				columnSetMetadata, Arrays.asList(columns),
				Arrays.asList(outputColumns));
	}

	@Override
	protected void write(PlRowSet data) {
		ColumnSetMetadata columnSetMetadata = data.getColumnSetMetadata();
		// An empty output name means the encoded vector went into the input column, so that
		// column's metadata gets the scale.
		for (int i = 0; i < dimisions.length; i++) {
			String columnName = outputColumns[i];
			if (columnName.isEmpty()) {
				columnName = columns[i];
			}
			ColumnMetadata columnMetadata = columnSetMetadata
					.getColumn(columnName);
			columnMetadata.setScale(dimisions[i]);
		}
		// The scales are set before the data is handed to the superclass.
		super.write(data);
	}

	@Override
	protected void initializeRunningParameters(PlRowSet rowSet) {
		columnInfos = FeatureOperatorHelper.bindColumnInfos(
				rowSet.getColumnSetMetadata(), columns, null);
		this.columnIndexes = FeatureOperatorHelper.toColumnIndexes(columnInfos);
		// Both arrays are sized by the bound columns and indexed in step with columnIndexes.
		encoderColumns = new EncoderColumn[columnInfos.length];
		dimisions = new int[columnInfos.length];
		initializeEncoderColumns(rowSet);
	}

	protected void initializeEncoderColumns(PlRowSet rowSet) {
		for (int i = 0; i < columnInfos.length; i++) {
			initializeEncoderColumn(rowSet, i);
		}
	}

	protected void initializeEncoderColumn(PlRowSet rowSet, int index) {
		int columnIndex = columnInfos[index].getColumnIndex();
		Object[] values = RowSetUtils.distinctValues(rowSet, columnIndex);
		encoderColumns[index] = new EncoderColumn(columnInfos[index]
				.getColumnMetadata().getName(), values);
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
			// Defaults to an empty name, which write and the output metadata treat as writing back
			// into the input column.
			outputColumns[i] = rowParameter.getParameterValue("outputColumn",
					"");
			i++;
		}
	}

	// Value i of the constructor's array maps to a vector of length n with a 1 at position i; for
	// example, values {a, b, c} give b the vector [0, 1, 0].
	protected class EncoderColumn {
		protected String column;
		protected Map<Object, StringableSparseVector> valueMapper = new TreeMap<Object, StringableSparseVector>();

		public EncoderColumn(String column, Object[] values) {
			this.column = column;
			for (int i = 0; i < values.length; i++) {
				StringableSparseVector v = new StringableSparseVector(
						values.length);
				v.setEntry(i, 1d);
				valueMapper.put(values[i], v);
			}
		}

		/**
		 * Returns one row per value, holding column name, value and vector, in sorted key order.
		 */
		public List<Object[]> getValueMappings() {
			List<Object[]> valueMappings = new ArrayList<Object[]>(
					valueMapper.size());
			for (Map.Entry<Object, StringableSparseVector> entry : valueMapper
					.entrySet()) {
				Object[] row = new Object[3];
				row[0] = column;
				row[1] = entry.getKey();
				row[2] = entry.getValue();
				valueMappings.add(row);
			}
			return valueMappings;
		}

		/**
		 * Returns null for a value that was not passed to the constructor.
		 */
		public SparseRealVector findEncodeValue(Object value) {
			return valueMapper.get(value);
		}
	}
}

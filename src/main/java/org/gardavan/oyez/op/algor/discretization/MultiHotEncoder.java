/*
 * Encodes several input columns into one appended column that holds a single sparse vector per
 * row, made by joining a one-hot vector for each chosen column. presetAttributes reads the column
 * names and the output name. innerOperate then reads the whole input, builds one EncoderColumn per
 * column from that column's distinct values, and walks the rows, joining the vectors in the
 * configured column order. The row-by-row hooks throw, so all work happens in the whole-set
 * innerOperate, and presetAttributes must have filled columns and outputColumn before it runs.
 */
package org.gardavan.oyez.op.algor.discretization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.math3.linear.OpenMapRealVector;
import org.apache.commons.math3.linear.SparseRealVector;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.RowParameter;
import org.gardavan.configx.parameter.TableParameter;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.datax.util.sd.RowSetUtils;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.BaseProcessOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.f.FeatureOperatorHelper;
import org.gardavan.sengee.colset.ColumnInfo;
import org.gardavan.sengee.op.algor.discretization.MultiHotEncoderDescriptor;
import org.gardavan.sengee.vector.StringableSparseVector;

public class MultiHotEncoder extends BaseProcessOperator {
	protected String[] columns;
	protected ColumnInfo[] columnInfos;
	protected String outputColumn;
	/**
	 * One entry per entry of columnInfos, at the same index; each maps that column's values to
	 * indicator vectors of one fixed length.
	 */
	protected EncoderColumn[] encoderColumns;

	public MultiHotEncoder(FlowNodeMetadata operatorMetadata, FlowNode parent,
			EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

	@Override
	protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata,
			int index, Object[] objs) {
		throw new UnsupportedOperationException("");
	}

	@Override
	protected ColumnSetMetadata createOutputColumnSetMetadata(
			ColumnSetMetadata columnSetMetadata) {
		throw new UnsupportedOperationException("");
	}

	@Override
	protected void innerOperate() {
		PlRowSet rowSet = this.readAll(inputPort);
		columnInfos = FeatureOperatorHelper.bindColumnInfos(
				rowSet.getColumnSetMetadata(), columns, null);
		// Sized before initializeEncoderColumns runs, because that method fills each slot by
		// index.
		encoderColumns = new EncoderColumn[columnInfos.length];
		ColumnSetMetadata outputColumnSetMetadata = MultiHotEncoderDescriptor
				.compileDataOut(rowSet.getColumnSetMetadata(), outputColumn);
		ColumnMetadata outputColumnMetadata = outputColumnSetMetadata
				.getColumn(outputColumn);
		// Encoders are built from the distinct values of these same rows before the loop, so the
		// lookups below search the values they were built from.
		initializeEncoderColumns(rowSet);
		PlRowSet outputSet = this.createRowSet(outputColumnSetMetadata);
		boolean setLength = false;
		for (Object[] row : rowSet.getRows()) {
			// One extra slot at the end holds the encoded vector, and the input values are copied
			// unchanged ahead of it.
			Object[] data = new Object[row.length + 1];
			System.arraycopy(row, 0, data, 0, row.length);
			Object vector = null;
			// Vectors are joined in columnInfos order, so the result length is the sum of each
			// column's distinct-value count: with columns A {x, y} and B {1, 2, 3}, returned in
			// that order, the row (y, 3) becomes a length-5 vector with ones at positions 1 and 4.
			for (int i = 0; i < columnInfos.length; i++) {
				int columnIndex = columnInfos[i].getColumnIndex();
				Object obj = row[columnIndex];
				// The first column's vector starts the result, and each later column is appended
				// to its end.
				if (vector == null) {
					vector = new StringableSparseVector(
							encoderColumns[i].findEncodeValue(obj));
				} else {
					vector = ((OpenMapRealVector) vector).append(encoderColumns[i]
							.findEncodeValue(obj));
				}
			}
			data[row.length] = new StringableSparseVector(
					(OpenMapRealVector) vector);
			// Each encoder's vectors all have one fixed size, so every row has the same total
			// length and the scale is set from the first row only.
			if (!setLength) {
				outputColumnMetadata
						.setScale(((OpenMapRealVector) vector).getDimension());
				setLength = true;
			}
			outputSet.addRow(data);
		}
		outputPort.write(outputSet);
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

	protected void operatorInitialize() {
	}

	protected void operatorDestroy() {
	}

	@Override
	protected void presetAttributes(GroupParameter groupParameter) {
		TableParameter columnSetParameter = (TableParameter) parameters
				.getParameter("columnSet");
		// The single output column name; compileDataOut in innerOperate adds a column with this
		// name to the output metadata.
		outputColumn = parameters.getParameterValue("outputColumn");

		columns = new String[columnSetParameter.getParameters().size()];
		int i = 0;
		for (RowParameter rowParameter : columnSetParameter.getParameters()) {
			columns[i] = rowParameter.getParameterValue("columnName");
			i++;
		}
	}

	@Override
	protected void buildFeatureStates() {
	}

	/**
	 * Maps each distinct value of one column to a vector whose length is the number of distinct
	 * values, with a single 1 at the value's position in the array given to the constructor. The
	 * TreeMap needs keys that can be compared with each other.
	 */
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
		 * Returns rows of column name, value and vector in the TreeMap's sorted key order, which
		 * can differ from the positions of the ones.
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

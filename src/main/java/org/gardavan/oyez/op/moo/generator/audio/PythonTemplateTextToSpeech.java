/*
 * Prepares text-to-speech jobs and turns their results into data streams. presetAttributes reads
 * the text column and an output-name pattern, and operatorInitialize compiles the pattern.
 * readData then yields, for every input row, a pair of the row's text and a target path in the
 * engine temp directory. writeOut replaces the second value of each result row with a stream
 * opened on the file named by its first value, then passes the rows to the superclass. Output uses
 * the data stream metadata.
 */
package org.gardavan.oyez.op.moo.generator.audio;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.moql.EntityMapImpl;
import org.gardavan.moql.MoqlException;
import org.gardavan.moql.Operand;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.moo.AbstractPteGenerator;
import org.gardavan.sengee.datax.util.ExpressionFactory;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.exception.SengeeRuntimeException;
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;
import org.gardavan.util.io.PathUtils;

public class PythonTemplateTextToSpeech extends AbstractPteGenerator {
	protected String columnName;
	protected int columnIndex = -1;
	protected String outputNamePattern;
	/**
	 * Compiled outputNamePattern. It is null until operatorInitialize runs, so buildOutputFileName
	 * depends on that call.
	 */
	protected Operand onpOperator;

	public PythonTemplateTextToSpeech(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

	protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
		return ColumnSetMetadataLibrary.createDataStreamMetadata();
	}

	@Override
	protected void presetAttributes(GroupParameter groupParameter) {
		super.presetAttributes(groupParameter);
		outputNamePattern = parameters.getParameterValue("outputNamePattern");
		columnName = parameters.getParameterValue("columnName");
	}

	@Override
	protected void operatorInitialize() {
		try {
			onpOperator = ExpressionFactory.createExpression(outputNamePattern);
		} catch (MoqlException e) {
			// A pattern that fails to compile aborts initialization with an unchecked exception.
			throw new SengeeRuntimeException(e);
		}
		super.operatorInitialize();
	}

	@Override
	public Object readData(String portName) {
		PlRowSet plRowSet = (PlRowSet) super.readData(portName);
		if (plRowSet == null) {
			return null;
		}

		// The index is resolved once, from the first row set's metadata, and reused for later
		// sets.
		if (columnIndex == -1) {
			bindColumnIndex(plRowSet.getColumnSetMetadata());
		}

		List<String[]> sentences = new LinkedList<String[]>();
		for (Object[] row : plRowSet.getRows()) {
			Map<String, Object> rowMap = plRowSet.toMap(row);
			String[] r = new String[2];
			// The text column is cast to String, so a non-string value throws ClassCastException.
			r[0] = (String) row[columnIndex];
			r[1] = buildOutputFileName(rowMap);
			sentences.add(r);
		}

		return sentences;
	}

	protected String buildOutputFileName(Map<String, Object> rowMap) {
		// The pattern is evaluated against the row's name-to-value map. PathUtils.getFileName
		// reduces the result, which is then placed under the engine temp path, so rows that yield
		// the same name share one target path.
		String fileName = (String) onpOperator.operate(new EntityMapImpl(rowMap));
		fileName = PathUtils.getFileName(fileName);
		return String.format("%s/%s", getEngineContext().getTempPath(), fileName);
	}

	protected void bindColumnIndex(ColumnSetMetadata columnSetMetadata) {
		columnIndex = columnSetMetadata.getColumnIndex(columnName);
		if (columnIndex == -1) {
			throw new OperationRuntimeException(String.format("There is no column named '%s'!", columnName));
		}
	}

	@Override
	public void writeOut(String portName, List<Object[]> rows) {
		for (Object[] row : rows) {
			try {
				// The first value is read as a file path, and the second is overwritten in place
				// with a stream on that file. A missing file aborts with an unchecked exception
				// before the superclass write.
				row[1] = new FileInputStream((String) row[0]);
			} catch (FileNotFoundException e) {
				throw new OperationRuntimeException(e);
			}
		}
		super.writeOut(portName, rows);
	}

}

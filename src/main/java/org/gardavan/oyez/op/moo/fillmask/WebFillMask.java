/*
 * Base class for fill-mask operators backed by a web service. presetAttributes reads the
 * configured column name, and preBindColumnSetMetadata resolves it to an index in the input
 * metadata. request sends the HTTP request and lets the subclass turn the response into candidate
 * rows through extractFillMasks. It writes those rows to the output port with the input port's
 * watermark. columnName must be set before binding, because the lookup uses it.
 */
package org.gardavan.oyez.op.moo.fillmask;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.moo.AbstractMooWeb;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.exception.SengeeRuntimeException;
import org.gardavan.sengee.op.util.MooColumnSetMetadataLibrary;

public abstract class WebFillMask extends AbstractMooWeb {
	protected String columnName;
	/**
	 * Stays -1 until preBindColumnSetMetadata finds the configured column.
	 */
	protected int columnIndex = -1;

	public WebFillMask(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

	protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
		return MooColumnSetMetadataLibrary.createFillMaskMetadata();
	}

	@Override
	protected void presetAttributes(GroupParameter groupParameter) {
		super.presetAttributes(groupParameter);
		columnName = parameters.getParameterValue("columnName");
	}

	@Override
	protected void request(HttpUriRequest httpUriRequest, ColumnSetMetadata columnSetMetadata, Object[] objects,
			Map<String, Object> requestParams) {
		PlRowSet outSet = createRowSet(MooColumnSetMetadataLibrary.createFillMaskMetadata());
		try {
			Object response = doRequest(requestUrl, httpUriRequest);
			List<Object[]> fillMasks = extractFillMasks(response);
			for (Object[] fillMask : fillMasks) {
				outSet.addRow(toRow(fillMask));
			}
		} catch (IOException e) {
			// I/O failures are rethrown unchecked, and the output port then receives nothing for
			// this input.
			throw new SengeeRuntimeException(e);
		}
		outputPort.write(outSet, inputPort.getWaterMark());
	}

	@Override
	protected void preBindColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
		columnIndex = columnSetMetadata.getColumnIndex(columnName);
		// An unknown column name stops the operator at bind time, with the name in the message.
		if (columnIndex == -1) {
			throw new OperationRuntimeException(String.format("There is no column named '%s'!", columnName));
		}
	}

	protected abstract List<Object[]> extractFillMasks(Object response);

	protected Object[] toRow(Object[] row) {
		// Copies the first four entries of each candidate into a new row. A candidate with fewer
		// than four entries throws ArrayIndexOutOfBoundsException, and any extra entries are
		// dropped.
		Object[] outRow = new Object[4];
		outRow[0] = row[0];
		outRow[1] = row[1];
		outRow[2] = row[2];
		outRow[3] = row[3];
		return outRow;
	}
}

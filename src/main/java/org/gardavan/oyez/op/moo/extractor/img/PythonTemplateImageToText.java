/*
 * Prepares image input for an image-to-text pipeline. readData takes the first row of the incoming
 * row set and reads its stream in full. It returns a two-element array holding the stream name and
 * that content. Output rows use the stream-to-text layout.
 */
package org.gardavan.oyez.op.moo.extractor.img;

import java.io.IOException;
import java.io.InputStream;

import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.moo.AbstractPtePipeline;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.util.MooColumnSetMetadataLibrary;
import org.gardavan.util.io.InputStreamUtils;

public class PythonTemplateImageToText extends AbstractPtePipeline {

	public PythonTemplateImageToText(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

	protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
		return MooColumnSetMetadataLibrary.createStream2TextMetadata();
	}

	@Override
	public Object readData(String portName) {
		PlRowSet plRowSet = (PlRowSet) super.readData(portName);
		if (plRowSet == null) {
			return null;
		}

		// Only row 0 is used: column 0 is the name and column 1 must be an InputStream.
		Object[] row = plRowSet.getRow(0);
		InputStream is = (InputStream) row[1];
		try {
			Object[] o = new Object[2];
			o[0] = row[0];
			o[1] = InputStreamUtils.readInputStream(is, -1);
			return o;
		} catch (IOException e) {
			// A read failure is wrapped together with the stream name so the failing input can be
			// identified.
			throw new OperationRuntimeException(String.format("Read stream '%s' failed!", row[0]), e);
		}
	}

}

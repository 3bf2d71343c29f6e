/*
 * Base class for image-to-text operators backed by a web service. request sends the HTTP request
 * and lets the subclass turn the response into texts via extractTexts. It writes each text as a
 * row next to the input's stream name, using the input port's watermark.
 */
package org.gardavan.oyez.op.moo.extractor.img;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.moo.AbstractMooWeb;
import org.gardavan.sengee.exception.SengeeRuntimeException;
import org.gardavan.sengee.op.util.MooColumnSetMetadataLibrary;

public abstract class WebImageToText extends AbstractMooWeb {

	public WebImageToText(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

	protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
		return MooColumnSetMetadataLibrary.createStream2TextMetadata();
	}

	@Override
	protected void request(HttpUriRequest httpUriRequest, ColumnSetMetadata columnSetMetadata, Object[] objects,
			Map<String, Object> requestParams) {
		PlRowSet outSet = createRowSet(MooColumnSetMetadataLibrary.createStream2TextMetadata());
		try {
			Object response = doRequest(requestUrl, httpUriRequest);
			List<String> texts = extractTexts(response);
			for (String text : texts) {
				// Column 0 of the input row must be a String name. An empty text list still writes
				// an empty row set.
				outSet.addRow(toRow((String) objects[0], text));
			}
		} catch (IOException e) {
			// Request I/O failures are rethrown unchecked before anything is written.
			throw new SengeeRuntimeException(e);
		}
		outputPort.write(outSet, inputPort.getWaterMark());
	}

	protected abstract List<String> extractTexts(Object response);

	protected Object[] toRow(String streamName, String text) {
		// Two slots match the stream-to-text layout: the name, then the text.
		Object[] outRow = new Object[2];
		outRow[0] = streamName;
		outRow[1] = text;
		return outRow;
	}
}

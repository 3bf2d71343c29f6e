/*
 * Base class for speech-to-text operators that call a web service. request sends the prepared HTTP
 * request and lets a subclass parse the response into texts through extractTexts. It then writes
 * one row per text to the output port, stamped with the input port's watermark.
 */
package org.gardavan.oyez.op.moo.extractor.audio;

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
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;

public abstract class WebSpeechToText extends AbstractMooWeb {

	public WebSpeechToText(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

	protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
		return ColumnSetMetadataLibrary.createD1RegionFeatureMetadata();
	}

	@Override
	protected void request(HttpUriRequest httpUriRequest, ColumnSetMetadata columnSetMetadata, Object[] objects,
			Map<String, Object> requestParams) {
		PlRowSet outSet = createRowSet(ColumnSetMetadataLibrary.createD1RegionFeatureMetadata());
		try {
			Object response = doRequest(requestUrl, httpUriRequest);
			List<String> texts = extractTexts(response);
			for (String text : texts) {
				outSet.addRow(toRow((String) objects[0], text));
			}
		} catch (IOException e) {
			// I/O errors are rethrown unchecked, so nothing reaches the output port for this
			// input.
			throw new SengeeRuntimeException(e);
		}
		outputPort.write(outSet, inputPort.getWaterMark());
	}

	protected abstract List<String> extractTexts(Object response);

	protected Object[] toRow(String streamName, String text) {
		// Six slots fit the region feature layout; only the stream name and text are filled, the
		// other four stay null.
		Object[] outRow = new Object[6];
		outRow[0] = streamName;
		outRow[1] = text;
		return outRow;
	}

}

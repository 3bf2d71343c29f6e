/*
 * Resolves the audio input for a speech-to-text pipeline to a file path. readData reads a row set
 * through the superclass, takes the stream name and input stream from the first row, and passes
 * both to getAudioName. That method either returns the name as a path or passes the stream to
 * store2Temp. Output rows always use the region feature layout from ColumnSetMetadataLibrary,
 * whatever the input metadata.
 */
package org.gardavan.oyez.op.moo.extractor.audio;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.moo.AbstractPtePipeline;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;

public class PythonTemplateSpeechToText extends AbstractPtePipeline {

	public PythonTemplateSpeechToText(FlowNodeMetadata operatorMetadata, FlowNode parent,
			EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

	protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
		return ColumnSetMetadataLibrary.createD1RegionFeatureMetadata();
	}

	@Override
	public Object readData(String portName) {
		PlRowSet plRowSet = (PlRowSet) super.readData(portName);
		if (plRowSet == null) {
			return null;
		}

		// Only row 0 is read; any further rows are ignored. Column 0 must hold a String and column
		// 1 an InputStream.
		Object[] row = plRowSet.getRow(0);
		String streamName = (String) row[0];
		InputStream is = (InputStream) row[1];
		try {
			return getAudioName(streamName, is);
		} catch (IOException e) {
			throw new OperationRuntimeException(String.format("Read stream '%s' failed!", row[0]), e);
		}
	}

	// Uses the local file directly when it exists, otherwise stores the stream in a temp file
	protected String getAudioName(String streamName, InputStream is) throws IOException {
		File file = new File(streamName);
		if (file.exists()) {
			// The stream is not needed once the path exists, so it is closed here; a failure while
			// closing is swallowed.
			try {
				is.close();
			} catch (IOException e) {
			}
			return streamName;
		}

		return store2Temp(streamName, is);
	}
}

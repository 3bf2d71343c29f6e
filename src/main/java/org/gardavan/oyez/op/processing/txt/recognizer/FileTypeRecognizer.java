/*
 * Tags each data-stream record with a detected MIME type. innerOperate buffers the stream in slot
 * 1, asks Tika to detect the type from its content and the name in slot 0, and falls back to
 * MimeTypeDetector when Tika answers the generic octet-stream type. The type is stored in the slot
 * 5 metadata map, and the rewound buffer goes out in slot 1.
 */
package org.gardavan.oyez.op.processing.txt.recognizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.tika.Tika;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.BaseProcessOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;
import org.gardavan.txtx.stream.GetBytesException;
import org.gardavan.txtx.stream.MimeTypeDetector;

@OpDefiner(name = "FileTypeRecognizer", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", inputPorts = {
		@Port(name = "streamIn", flowDataType = "/dataStream", option = true) }, outputPorts = {
				@Port(name = "streamOut", flowDataType = "/dataStream", option = true) }, parameters = "")
public class FileTypeRecognizer extends BaseProcessOperator {
	// Kept for the operator's lifetime, while a new Tika is built on every call.
	protected MimeTypeDetector mimeTypeDetector = new MimeTypeDetector();

	public FileTypeRecognizer(FlowNodeMetadata operatorMetadata,
			FlowNode parent, EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

	@Override
	protected void presetAttributes(GroupParameter groupParameter) {

	}

	@Override
	protected void buildFeatureStates() {

	}

	@Override
	protected void operatorInitialize() {

	}

	@Override
	protected void operatorDestroy() {

	}

	@Override
	protected ColumnSetMetadata createOutputColumnSetMetadata(
			ColumnSetMetadata columnSetMetadata) {
		return ColumnSetMetadataLibrary.createDataStreamMetadata();
	}

	@Override
	protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata,
			int index, Object[] values) {
		// Sized like the input, but only slots 0 to 5 are filled; any extra slots stay null.
		Object[] result = new Object[values.length];
		Tika tika = new Tika();

		try {
			// 缓存为ByteArrayInputStream以便多次reset读取
			InputStream inputStream = (InputStream) values[1];
			ByteArrayInputStream bais = null;
			if (inputStream instanceof ByteArrayInputStream) {
				bais = (ByteArrayInputStream) values[1];
				// Rewinds to the mark (the start unless mark was moved), so bytes read earlier are
				// seen again.
				bais.reset();
			} else {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				// Reads the whole stream into memory, so record size is bounded by heap.
				IOUtils.copy((InputStream) values[1], outputStream);
				byte[] byteArray = outputStream.toByteArray();
				bais = new ByteArrayInputStream(byteArray);
			}
			String type = tika.detect(bais, (String) values[0]);
			if (type.equals("application/octet-stream")) {

				// If this throws GetBytesException, type stays "application/octet-stream".
				try {
					bais.reset();
					type = mimeTypeDetector.detectMimeType(
							(String) values[0], bais);
				} catch (GetBytesException ex) {

				}
			}
			Map<String, Object> metadatas = null;
			if (null != values[5]) {
				// An existing map is changed in place, so the input record sees the new entry too.
				metadatas = (Map<String, Object>) values[5];
			} else {
				metadatas = new HashMap<String, Object>();
			}
			if (type == null) {
				type = "N/A";
			}
			metadatas.put(SengeeOperatorConstants.STREAM_META_TYPE, type);
			result[0] = values[0];
			// Detection consumed bytes, so this rewind lets the next reader start from the first
			// byte.
			bais.reset();
			result[1] = bais;
			result[2] = values[2];
			result[3] = values[3];
			result[4] = values[4];
			result[5] = metadatas;
		} catch (IOException ex) {
			// An IOException from copying or detection becomes unchecked and ends processing of
			// the record.
			throw new RuntimeException(ex);
		}

		return result;
	}
}

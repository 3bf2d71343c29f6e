/*
 * Unpacks each incoming stream row as a ZIP archive and emits one output row per file entry.
 * innerOperate reads the whole input row set and converts each row into an InputStreamEntry by
 * column position. unzipInputStream then walks the archive's entries and buffers each one fully in
 * memory, and outputZipEntry writes it to the output port. A failure on one row goes to
 * reportErrorAndRun, and processing stops only when that call returns false.
 */
package org.gardavan.oyez.op.input.stream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.BaseProcessOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationInterruptionException;
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;
import org.gardavan.sengee.opa.InputStreamEntry;

@OpDefiner(name = "ZipInput", type = "Input", version = "1.0", portrait = "", inputPorts = {
		@Port(name = "streamIn", flowDataType = "/dataStream", connectionLimit = 1, option = true) }, outputPorts = {
				@Port(name = "streamOut", flowDataType = "/dataStream", connectionLimit = 1, option = true) }, parameters = "<parameters/>", computionFramework = "oyez", compoxes = {})
public class ZipInput extends BaseProcessOperator {
	// Chunk size for copying entry bytes, 16 KiB.
	protected static final int BUFFER_SIZE = 16 * 1024;

	public ZipInput(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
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
	protected void innerOperate() {
		PlRowSet rowSet = inputPort.read();
		for (Object[] row : rowSet.getRows()) {
			// Termination is checked only between rows, so an archive already being unpacked runs
			// to its end.
			if (getEngineContext().isTermination()) {
				break;
			}
			InputStreamEntry streamEntry = trans2InputStreamEntry(row);
			try {
				unzipInputStream(streamEntry);
			} catch (Throwable t) {
				// When reportErrorAndRun returns false, the throwable is wrapped and the loop
				// ends; otherwise the next row is processed.
				if (!reportErrorAndRun(row, t)) {
					throw new OperationInterruptionException(t);
				}
			}
		}
	}

	@Override
	protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
		// Output columns are the data stream columns plus originalStreamName, appended last to
		// match the seventh value that outputZipEntry puts in each row.
		ColumnSetMetadata outputColumnSetMetadata = ColumnSetMetadataLibrary.createDataStreamMetadata();
		GeneralColumnMetadata columnMetadata = new GeneralColumnMetadata("originalStreamName");
		columnMetadata.setType(DataTypeUtils.STRING_TYPE);
		outputColumnSetMetadata.addColumn(columnMetadata);
		return outputColumnSetMetadata;
	}

	@Override
	protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata, int i, Object[] objects) {
		return new Object[0];
	}

	// Input columns are read by position: 0 name, 1 stream, 2 size, 3 last modified, 4 owner, 5
	// metas map. Size and time are parsed from their string form, so an Integer 42 becomes 42L; a
	// null leaves the value unset.
	protected InputStreamEntry trans2InputStreamEntry(Object[] data) {
		InputStreamEntry inputStreamEntry = new InputStreamEntry((String) data[0]);
		inputStreamEntry.setInputStream((InputStream) data[1]);
		if (data[2] != null) {
			inputStreamEntry.setStreamSize(Long.valueOf(data[2].toString()));
		}
		if (data[3] != null) {
			inputStreamEntry.setLastModifiedTime(Long.valueOf(data[3].toString()));
		}
		inputStreamEntry.setOwner((String) data[4]);
		inputStreamEntry.setStreamMetas((Map<String, Object>) data[5]);
		return inputStreamEntry;
	}

	protected void unzipInputStream(InputStreamEntry streamEntry) throws IOException {
		ZipArchiveInputStream zais = null;
		try {
			// The Adler32 checksum is updated as the archive bytes pass through.
			CheckedInputStream checksum = new CheckedInputStream(streamEntry.getInputStream(), new Adler32());
			// Entry names are decoded with the stream's charset meta, defaulting to utf-8; Unicode
			// extra fields are ignored, and stored entries with a data descriptor are allowed.
			zais = new ZipArchiveInputStream(checksum,
					(String) streamEntry.getStreamMeta(SengeeOperatorConstants.STREAM_META_CHARSET, "utf-8"), false,
					true);
			unzipInputStream(zais, streamEntry);
		} finally {
			if (zais != null) {
				// Closing the archive stream also closes the wrapped source stream.
				zais.close();
			}
		}
	}

	protected void unzipInputStream(ZipArchiveInputStream zais, InputStreamEntry streamEntry) throws IOException {
		ZipArchiveEntry entry;
		byte[] buf = new byte[BUFFER_SIZE];
		while ((entry = zais.getNextZipEntry()) != null) {
			// Directory entries produce no output row.
			if (entry.isDirectory()) {
				continue;
			}
			// Each entry is held whole in memory, so heap use grows with its uncompressed size.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int count = 0;
			// read returns -1 at the end of the current entry, not the end of the archive.
			while ((count = zais.read(buf, 0, BUFFER_SIZE)) != -1) {
				baos.write(buf, 0, count);
			}
			outputZipEntry(entry, streamEntry, baos.toByteArray());
		}
	}

	protected void outputZipEntry(ZipArchiveEntry zipArchiveEntry, InputStreamEntry streamEntry, byte[] data) {
		PlRowSet rowSet = createRowSet(createOutputColumnSetMetadata(null));
		// The metas map is copied so that rows from the same archive do not share one map.
		rowSet.addRow(new Object[] { zipArchiveEntry.getName(), new ByteArrayInputStream(data),
				zipArchiveEntry.getSize(), zipArchiveEntry.getLastModifiedTime().toMillis(), streamEntry.getOwner(),
				new HashMap<>(streamEntry.getStreamMetas()), streamEntry.getStreamName() });
		outputPort.write(rowSet);
	}
}

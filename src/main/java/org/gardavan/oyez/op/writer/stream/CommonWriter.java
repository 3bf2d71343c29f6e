/*
 * Writes the bytes of one named column from incoming row sets to an output stream.
 * presetAttributes reads the column name. On the first call, toBytes resolves that name to an
 * index and column metadata, then joins every row's value into one buffer. writeOut adds the
 * buffer length to size and writes the buffer when a stream is present. reportIOAction reports the
 * total size without any column metadata.
 */
package org.gardavan.oyez.op.writer.stream;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.port.OyezInputPort;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.io.IOType;
import org.gardavan.sengee.io.MediaType;
import org.gardavan.sengee.op.util.OperatorsI18nMessageResource;
import org.gardavan.util.io.VByteArrayOutputStream;

@OpDefiner(name = "CommonWriter", type = "Writer", version = "1.0", portrait = "", computionFramework = "oyez", inputPorts = {
		@Port(name = "dataIn", flowDataType = "/", option = true) }, outputPorts = {}, parameters = "<parameters></parameters>", compoxes = {})
public class CommonWriter extends AbstractFileWriter {
	/**
	 * column name
	 */
	protected String columnName;

	/**
	 * column name index to write for
	 */
	protected int columnNameIndex = -1;

	/**
	 * column's metadata
	 */
	protected ColumnMetadata columnMetadata;

	/**
	 * CommonWriter struct with a {@linkplain FlowNodeMetadata}
	 *
	 * @param flowNodeMetadata
	 * @param parent
	 * @param engineContext
	 */
	public CommonWriter(FlowNodeMetadata flowNodeMetadata, FlowNode parent, EngineContext engineContext) {
		super(flowNodeMetadata, parent, engineContext);
	}

	@Override
	protected void checkPorts() {
		// Exactly one input port is accepted; zero or several throw, and the single port is stored
		// as inputPort.
		if (inputPorts.size() != 1) {
			throw new IllegalArgumentException(String.format(
					"Operator '%s' should has only 1 input port!", alias));
		}

		inputPort = (OyezInputPort) inputPorts.iterator().next();
	}

	@Override
	protected void presetAttributes(GroupParameter groupParameter) {
		super.presetAttributes(groupParameter);
		// Only the name is stored here; it is resolved against row metadata later in
		// bindColumnIndex.
		columnName = groupParameter.getParameterValue("columnName");
	}

	protected void writeOut(byte[] data, int rowCount) {
		// size grows before the null check, so it counts the data passed in whether or not a
		// stream is open.
		size += data.length;

		if (this.outputStream != null) {
			try {
				this.outputStream.write(data);
				// Flushing after each write sends every batch to the stream before the method
				// returns.
				this.outputStream.flush();
			} catch (IOException e) {
				throw new OperationRuntimeException(OperatorsI18nMessageResource.format("00000013.msg", alias), e);
			}
		}
	}

	protected byte[] toBytes(PlRowSet plRowSet) {
		// -1 marks an unbound column, so binding runs once using the first row set's metadata, and
		// later row sets are read with that same index.
		if (columnNameIndex == -1) {
			bindColumnIndex(plRowSet.getColumnSetMetadata());
		}
		VByteArrayOutputStream vByteArrayOutputStream = new VByteArrayOutputStream();
		// Values are joined with no separator, so rows holding "ab" and "c" produce the bytes of
		// "abc".
		for (int i = 0; i < plRowSet.getRowsCount(); i++) {
			writeBytes(plRowSet.getRow(i), vByteArrayOutputStream);
		}

		return vByteArrayOutputStream.toByteArray();
	}

	protected void writeBytes(Object[] row, VByteArrayOutputStream vByteArrayOutputStream) {
		Object obj = row[columnNameIndex];
		// A null value adds no bytes for that row.
		if (obj != null) {
			// The type comes from the metadata bound earlier, so every value of the column takes
			// the same branch.
			if (columnMetadata.getType().equals(DataTypeUtils.BINARY_TYPE)) {
				try {
					vByteArrayOutputStream.write((byte[]) obj);
				} catch (IOException e) {
					throw new OperationRuntimeException(OperatorsI18nMessageResource.format("00000013.msg", alias), e);
				}
			} else {
				try {
					// Every non-binary column value must already be a String; it is encoded as
					// UTF-8.
					String data = (String) obj;
					vByteArrayOutputStream.write(data.getBytes(StandardCharsets.UTF_8));
				} catch (IOException e) {
					throw new OperationRuntimeException(OperatorsI18nMessageResource.format("00000013.msg", alias), e);
				}
			}
		}
	}

	protected void buildFeatureStates() {
	}

	@Override
	protected String getEntityType() {
		return "dataBytes";
	}

	@Override
	protected ColumnSetMetadata getWriteOutColumnSetMetadata() {
		// With null metadata, the IO report carries no column schema.
		return null;
	}

	protected void bindColumnIndex(ColumnSetMetadata columnSetMetadata) {
		// The index and the metadata are both looked up by the configured name.
		this.columnNameIndex = columnSetMetadata.getColumnIndex(this.columnName);
		this.columnMetadata = columnSetMetadata.getColumn(this.columnName);
	}

	@Override
	protected void reportIOAction() {
		// The report uses the size accumulated across all writeOut calls.
		super.reportIOAction(null, IOType.OUTPUT, MediaType.FILE, getEntityType(), fileUfl,
				getWriteOutColumnSetMetadata(), -1, size);
	}
}

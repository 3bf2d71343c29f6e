/*
 * Passes records through unchanged and, at initialization, installs one shared interceptor on the
 * destination port of every outgoing connection, so each downstream port gets its own readable
 * copy of each row's stream. The interceptor reads the streams of a written row set into byte
 * arrays the first time it sees that row set, keeping them in shared fields. Each write then gets
 * a duplicated row set whose streams are new byte-array streams over those bytes.
 */
package org.gardavan.oyez.op.processing.stream.transformer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.gardavan.base.lang.ResponsibilityChain;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.datax.util.sd.RowSetUtils;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowConnection;
import org.gardavan.flowx.node.FlowDataInterceptor;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.oyez.op.BaseProcessOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;
import org.gardavan.util.io.InputStreamUtils;

@SuppressWarnings("rawtypes")
@OpDefiner(name = "StreamCopyer", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = {
		@Port(name = "streamIn", flowDataType = "/dataStream", connectionLimit=1, option=true)}, outputPorts = {
		@Port(name = "streamOut", flowDataType = "/dataStream", option=true)}, parameters = "", compoxes = {})
public class StreamCopyer extends BaseProcessOperator {

	public StreamCopyer(FlowNodeMetadata operatorMetadata, FlowNode parent,
						EngineContext engineContext) {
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
		// A single instance serves every destination port, so the bytes read for one port are
		// reused for the others.
		FlowDataCopyer flowDataCopyer=new FlowDataCopyer();
		// Only connections present when initialization runs get the interceptor.
		for(FlowConnection flowConnection:outputPort.getToConnections()){
			FlowPort destPort=flowConnection.getDestinationPort();
			destPort.addInterceptor(flowDataCopyer);
		}
	}

	@Override
	protected void operatorDestroy() {
	}

	@Override
	protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
		return ColumnSetMetadataLibrary.createDataStreamMetadata();
	}

	@Override
	protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata, int rowId,Object[] record) {
		// Copying happens in the interceptor on write, not here.
		return record;
	}

	@Override
	protected boolean isReady() {
		return inputPort.isReady();
	}

	// Reads each row's stream once and hands every destination port its own copy of the bytes.
	protected class FlowDataCopyer implements
			FlowDataInterceptor<PlRowSet> {
		protected ResponsibilityChain.ChainNode next;

		/**
		 * Compared by reference with each written row set to tell whether bytesList already holds
		 * its bytes.
		 */
		protected PlRowSet cache = null;

		protected List<byte[]> bytesList = null;

		public PlRowSet interceptOnRead(
				FlowPort<PlRowSet> flowPort, PlRowSet data) {
			return data;
		}

		public PlRowSet interceptOnWrite(
				FlowPort<PlRowSet> flowPort, PlRowSet data) {
			// Locks because the same interceptor is called from several ports; with two ports
			// writing the same row set, the first call reads the streams and the second skips
			// straight to duplication.
			synchronized (this) {
				if (data != cache) {
					initBytesList(data);
					// Set only after all streams are read, so if reading throws, the next write
					// reads again.
					cache = data;
				}
			}
			return duplicate(data);
		}

		protected void initBytesList(
				PlRowSet data) {
			bytesList = new ArrayList<byte[]>(data.getRowsCount());
			for (Object[] headRow : data.getRows()) {
				try {
					// Column 1 of every row must hold an InputStream; reading consumes it.
					bytesList.add(InputStreamUtils.readInputStream((InputStream)headRow[1], -1));
				} catch (IOException e) {
					throw new OperationRuntimeException(e.getMessage(), e);
				}
			}
		}

		protected PlRowSet duplicate(PlRowSet plRowSet) {
			// Rows of the duplicate must match bytesList in order and count, since index i pairs
			// them.
			PlRowSet dupRowSet = RowSetUtils.duplicate(plRowSet);
			int i = 0;
			for (Object[] dupHeadRow : dupRowSet.getRows()) {
				dupHeadRow[1] = new ByteArrayInputStream(bytesList.get(i++));
			}
			return dupRowSet;
		}

		public ResponsibilityChain.ChainNode getNext() {
			return next;
		}

		public ResponsibilityChain.ChainNode setNext(ResponsibilityChain.ChainNode next) {
			// Returns the previous successor.
			ResponsibilityChain.ChainNode temp = this.next;
			this.next = next;
			return temp;
		}
	}
}

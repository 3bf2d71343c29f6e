/*
 * Passes rows through unchanged, but gives every downstream connection its own readable copy of
 * each row's stream. At initialization one shared interceptor is attached to every destination
 * port reached from the output port. When a row set is written, the interceptor reads each row's
 * input stream in column 1 fully into memory, once per distinct row set. It then returns a
 * duplicated row set whose rows hold fresh byte-array streams over those bytes. The map in column
 * 5 is also copied for each duplicate.
 */
package org.gardavan.oyez.op.processing.stream.transformer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import org.gardavan.util.io.InputStreamUtils;

@OpDefiner(name = "StreamCopyer", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1,
        inputPorts = {@Port(name = "streamIn", flowDataType = "/dataStream", connectionLimit = 1, option = true)},
        outputPorts = {@Port(name = "streamOut", flowDataType = "/dataStream", option = true)}, parameters = "",
        compoxes = {})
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
        // A single interceptor instance is shared by all destination ports, so its cached row set
        // and byte list are shared too. That sharing is what lets one drained stream be replayed
        // to several destinations.
        FlowDataCopyer flowDataCopyer = new FlowDataCopyer();
        // Only connections present at initialization receive the interceptor.
        for (FlowConnection flowConnection : outputPort.getToConnections()) {
            FlowPort destPort = flowConnection.getDestinationPort();
            destPort.addInterceptor(flowDataCopyer);
        }
    }

    @Override
    protected void operatorDestroy() {

    }

    @Override
    protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        // Output columns match the input columns exactly.
        return columnSetMetadata;
    }

    @Override
    protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata, int i,
                                    Object[] objects) {
        // Rows pass through unchanged; the copying happens in the interceptor at write time.
        return objects;
    }

    @Override
    protected boolean isReady() {
        // Readiness depends only on the input port.
        return inputPort.isReady();
    }

    protected class FlowDataCopyer implements FlowDataInterceptor<PlRowSet> {
        @Override
        public PlRowSet interceptOnRead(FlowPort<PlRowSet> flowPort,
                                        PlRowSet rowSet) {
            return rowSet;
        }

        @Override
        public PlRowSet interceptOnWrite(FlowPort<PlRowSet> flowPort,
                                         PlRowSet rowSet) {
            // The lock guards the swap of cache and bytesList when several ports write at once.
            synchronized (this) {
                // The check is by identity. For example, a row set written to three ports is read
                // once and duplicated three times; a new row set replaces the cached bytes.
                if (rowSet != cache) {

                    initBytesList(rowSet);
                    cache = rowSet;
                }
            }
            return duplicate(rowSet);
        }

        protected void initBytesList(PlRowSet rowSet) {
            // Byte arrays are stored in row order, so duplicate can pair them with rows by
            // position.
            bytesList = new ArrayList<>(rowSet.getRowsCount());
            for (Object[] row : rowSet.getRows()) {
                try {
                    bytesList.add(InputStreamUtils.readInputStream((InputStream) row[1], -1));
                } catch (IOException ex) {
                    // Read failures surface as an unchecked OperationRuntimeException, which
                    // aborts the write.
                    throw new OperationRuntimeException(ex.getMessage(), ex);
                }
            }
        }

        protected PlRowSet duplicate(PlRowSet rowSet) {
            PlRowSet dupRowSet = RowSetUtils.duplicate(rowSet);
            int index = 0;
            for (Object[] row : dupRowSet.getRows()) {
                // Each copy gets its own stream starting at offset zero over the shared array. One
                // consumer reading to the end therefore leaves the other copies unaffected.
                row[1] = new ByteArrayInputStream(bytesList.get(index++));
                if (row[5] != null) {
                    // The HashMap copy is shallow: keys and values are shared, but adding or
                    // removing entries on one duplicate does not affect the others.
                    row[5] = new HashMap<>((Map<String, Object>) row[5]);
                }
            }
            return dupRowSet;
        }

        public ResponsibilityChain.ChainNode getNext() {
            return next;
        }

        /**
         * Returns the node that was linked before the replacement.
         */
        public ResponsibilityChain.ChainNode setNext(ResponsibilityChain.ChainNode chainNode) {
            ResponsibilityChain.ChainNode node = next;
            next = chainNode;
            return node;
        }

        protected ResponsibilityChain.ChainNode next;
        protected PlRowSet cache = null;
        protected List<byte[]> bytesList = null;
    }
}

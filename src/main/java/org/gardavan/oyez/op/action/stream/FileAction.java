/*
 * Declares the stream-category action operator FileAction, whose behaviour comes entirely from
 * AbstractFileAction. The class supplies only operator metadata and a constructor that forwards
 * its three arguments unchanged.
 */
package org.gardavan.oyez.op.action.stream;

import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.annotation.TagPair;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

/**
 * The annotation gives one input, dataIn, typed "/". It gives one optional output, dataOut, typed
 * "/behavior", which accepts at most one connection.
 */
@OpDefiner(name = "FileAction", type = "Action", version = "1.0", portrait = "", computionFramework = "oyez", tags = {
        @TagPair(name = "opCats", value = "stream") }, inputPorts = {
                @Port(name = "dataIn", flowDataType = "/") }, outputPorts = {
                        @Port(name = "dataOut", flowDataType = "/behavior", connectionLimit = 1, option = true) }, parameters = "<parameters></parameters>", compoxes = {})
public class FileAction extends AbstractFileAction {

    public FileAction(FlowNodeMetadata operatorMetadata, FlowNode parent,
            EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

}

/*
 * Provides a stream-output operator that writes through an S3UFLBroker; it only overrides the
 * broker factory and inherits the rest from AbstractStreamFileOutput.
 */
package org.gardavan.oyez.op.output.stream;

import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.brackets.ufl.s3.S3UFLBroker;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

/**
 * Declares one streamIn input port of flow type /dataStream and no output ports, so this node ends
 * a flow branch.
 */
@OpDefiner(name = "S3Outputs", type = "Output", version = "1.0", portrait = "", //
        computionFramework = "oyez", replica = -1, //
        inputPorts = { @Port(name = "streamIn", flowDataType = "/dataStream", option = false) }, outputPorts = {}, parameters = "", compoxes = {})
public class S3Outputs extends AbstractStreamFileOutput {

    // Forwards the metadata, parent node and engine context unchanged to the parent constructor.
    public S3Outputs(FlowNodeMetadata flowNodeMetadata, FlowNode parent,
            EngineContext engineContext) {
        super(flowNodeMetadata, parent, engineContext);
    }

    // Builds the broker from the configuration's URL, base directory and property parameters,
    // passed in that order.
    @Override
    protected UniformFileBroker createBroker(
            UflBrokerConfiguration uflBrokerConfiguration) {
        return new S3UFLBroker(uflBrokerConfiguration.getUrl(),
                uflBrokerConfiguration.getBaseDir(),
                uflBrokerConfiguration.getPropParams());
    }
}

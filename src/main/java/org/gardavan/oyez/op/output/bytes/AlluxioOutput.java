/*
 * Defines a bytes output operator that adds only broker selection to AbstractBytesFileOutput: the
 * constructor forwards its arguments unchanged, and createBroker builds an AlluxioUFLBroker.
 */
package org.gardavan.oyez.op.output.bytes;

import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.alluxio.AlluxioUFLBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

/**
 * Takes one input port, bytesIn of type /dataBytes, and declares no output ports, since this
 * operator ends a flow.
 */
@OpDefiner(name = "AlluxioOutput", type = "Output", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = {
        @Port(name = "bytesIn", flowDataType = "/dataBytes", option = false)}, outputPorts = {}, parameters = "", compoxes = {})
public class AlluxioOutput extends AbstractBytesFileOutput {
    public AlluxioOutput(FlowNodeMetadata flowNodeMetadata, FlowNode parent, EngineContext engineContext) {
        super(flowNodeMetadata, parent, engineContext);
    }

    // Builds the broker the same way as the other Alluxio operators here, passing URL, base
    // directory and property parameters without validation.
    protected UniformFileBroker createBroker(UflBrokerConfiguration uflBrokerConfiguration) {
        return new AlluxioUFLBroker(uflBrokerConfiguration.getUrl(), uflBrokerConfiguration.getBaseDir(),
                uflBrokerConfiguration.getPropParams());
    }
}

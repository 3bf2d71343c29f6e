/*
 * Defines a stream output operator that adds only broker selection to AbstractStreamFileOutput:
 * the constructor forwards its arguments unchanged, and createBroker supplies an AlluxioUFLBroker.
 */
package org.gardavan.oyez.op.output.stream;

import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.alluxio.AlluxioUFLBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

/**
 * Accepts /dataStream data on a single streamIn port, unlike AlluxioOutput, which takes
 * /dataBytes; it declares no output ports.
 */
@OpDefiner(name = "AlluxioOutputs", type = "Output", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = {
        @Port(name = "streamIn", flowDataType = "/dataStream", option = false)}, outputPorts = {}, parameters = "", compoxes = {})
public class AlluxioOutputs extends AbstractStreamFileOutput {
    public AlluxioOutputs(FlowNodeMetadata flowNodeMetadata, FlowNode parent, EngineContext engineContext) {
        super(flowNodeMetadata, parent, engineContext);
    }

    // Uses the same construction as the other two Alluxio operators, so a change to broker
    // arguments has to be made in all three.
    protected UniformFileBroker createBroker(UflBrokerConfiguration uflBrokerConfiguration) {
        return new AlluxioUFLBroker(uflBrokerConfiguration.getUrl(), uflBrokerConfiguration.getBaseDir(),
                uflBrokerConfiguration.getPropParams());
    }
}

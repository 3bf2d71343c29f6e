/*
 * Defines a stream input operator whose only logic of its own is choosing the file broker: the
 * constructor hands its arguments unchanged to AbstractBracketInput, and createBroker returns an
 * AlluxioUFLBroker.
 */
package org.gardavan.oyez.op.input.stream;

import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.alluxio.AlluxioUFLBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

/**
 * Registers the operator with no input ports and a single streamOut port of type /dataStream,
 * limited to one connection.
 */
@OpDefiner(name = "AlluxioInput", type = "Input", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = {}, outputPorts = {
        @Port(name = "streamOut", flowDataType = "/dataStream", connectionLimit = 1, option = false)}, parameters = "")
public class AlluxioInput extends AbstractBracketInput {
    public AlluxioInput(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    // URL, base directory and property parameters pass straight from the configuration; nothing is
    // checked or defaulted here.
    protected UniformFileBroker createBroker(UflBrokerConfiguration uflBrokerConfiguration) {
        return new AlluxioUFLBroker(uflBrokerConfiguration.getUrl(), uflBrokerConfiguration.getBaseDir(),
                uflBrokerConfiguration.getPropParams());
    }
}

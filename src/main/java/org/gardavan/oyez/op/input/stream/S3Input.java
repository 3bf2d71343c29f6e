/*
 * Provides a stream-input operator whose file access runs through an S3UFLBroker; it only
 * overrides the broker factory and inherits everything else from AbstractBracketInput.
 */
package org.gardavan.oyez.op.input.stream;

import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.brackets.ufl.s3.S3UFLBroker;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

/**
 * Declares no input ports and a single streamOut port of flow type /dataStream with a connection
 * limit of 1.
 */
@OpDefiner(name = "S3Input", type = "Input", version = "1.0", portrait = "", //
        computionFramework = "oyez", replica = -1, inputPorts = {}, //
        outputPorts = { @Port(name = "streamOut", flowDataType = "/dataStream", connectionLimit = 1, option = false) }, parameters = "")
public class S3Input extends AbstractBracketInput {

    // Hands all three arguments unchanged to the parent constructor.
    public S3Input(FlowNodeMetadata operatorMetadata, FlowNode parent,
            EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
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

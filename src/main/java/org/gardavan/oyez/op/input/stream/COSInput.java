/*
 * Declares an oyez input operator whose only behaviour of its own is supplying a CosUFLBroker;
 * everything else is inherited from AbstractBracketInput, and the constructor just forwards its
 * arguments.
 */
package org.gardavan.oyez.op.input.stream;

import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.brackets.ufl.cos.CosUFLBroker;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

/**
 * It takes no input ports and has one required output port, streamOut, carrying /dataStream with
 * at most one connection.
 */
@OpDefiner(name = "COSInput", type = "Input", version = "1.0", portrait = "",
        computionFramework = "oyez", replica = -1,
        inputPorts = {}, outputPorts = {@Port(name = "streamOut",
        flowDataType = "/dataStream", connectionLimit = 1, option = false)},
        parameters = "")
public class COSInput extends AbstractBracketInput {

    public COSInput(FlowNodeMetadata operatorMetadata, FlowNode parent,
                    EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected UniformFileBroker createBroker(UflBrokerConfiguration brokerConf) {
        // Each call builds a new broker from the configuration's URL, base directory and property
        // parameters, passed through unchanged.
        return new CosUFLBroker(brokerConf.getUrl(), brokerConf.getBaseDir(),
                brokerConf.getPropParams());
    }
}

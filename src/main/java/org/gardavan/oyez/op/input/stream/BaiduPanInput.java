/*
 * Defines an input operator, registered through @OpDefiner, with no input ports and one required
 * stream output port that accepts at most one connection. The behaviour comes from
 * AbstractBracketInput; this class only supplies the file broker through createBroker.
 */
package org.gardavan.oyez.op.input.stream;

import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.bdpan.BaiduPanUFLBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

/**
 * 百度网盘输入算子
 * 
 */
@OpDefiner(name = "BaiduPanInput", type = "Input", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = {},
outputPorts = @Port(name = "streamOut", flowDataType = "/dataStream", connectionLimit = 1, option = false), parameters = "")
public class BaiduPanInput extends AbstractBracketInput {

    // Forwards metadata, parent and engine context unchanged; the class keeps no state of its own.
    public BaiduPanInput(FlowNodeMetadata operatorMetadata,
            FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected UniformFileBroker createBroker(UflBrokerConfiguration uflBrokerConfiguration) {
        // Each call builds a new broker from the configuration's URL, base directory and property
        // parameters, passed positionally in that order.
        return new BaiduPanUFLBroker(uflBrokerConfiguration.getUrl(), uflBrokerConfiguration.getBaseDir(),
                uflBrokerConfiguration.getPropParams());
    }
}

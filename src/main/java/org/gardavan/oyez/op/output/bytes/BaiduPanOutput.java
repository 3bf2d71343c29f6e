/*
 * Defines an output operator with one required byte-data input port and no output ports. The
 * writing is left to AbstractBytesFileOutput; this class only supplies the file broker, built from
 * the broker configuration, through createBroker.
 */
package org.gardavan.oyez.op.output.bytes;

import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.bdpan.BaiduPanUFLBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

/**
 * 百度网盘输出
 * 
 */
@OpDefiner(name = "BaiduPanOutput", type = "Output", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = @Port(name = "bytesIn", flowDataType = "/dataBytes", option = false), outputPorts = {}, parameters = "", compoxes = {})
public class BaiduPanOutput extends AbstractBytesFileOutput {

    // Hands all three arguments straight to the base class; nothing is stored here.
    public BaiduPanOutput(FlowNodeMetadata flowNodeMetadata,
            FlowNode parent, EngineContext engineContext) {
        super(flowNodeMetadata, parent, engineContext);
    }

    @Override
    protected UniformFileBroker createBroker(UflBrokerConfiguration uflBrokerConfiguration) {
        // Builds a new broker on every call, with the URL, base directory and property parameters
        // in that argument order; nothing is cached.
        return new BaiduPanUFLBroker(uflBrokerConfiguration.getUrl(), uflBrokerConfiguration.getBaseDir(),
                uflBrokerConfiguration.getPropParams());
    }

}

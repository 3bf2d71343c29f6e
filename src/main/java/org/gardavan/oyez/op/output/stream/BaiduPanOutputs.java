/*
 * Defines an output operator with one required stream input port and no output ports.
 * AbstractStreamFileOutput does the work; this class only supplies the file broker, built from the
 * broker configuration, through createBroker.
 */
package org.gardavan.oyez.op.output.stream;

import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.bdpan.BaiduPanUFLBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

/**
 * 百度网盘多文件输出
 * 
 */
@OpDefiner(name = "BaiduPanOutputs", type = "Output", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = @Port(name = "streamIn", flowDataType = "/dataStream", option = false), outputPorts = {}, parameters = "", compoxes = {})
public class BaiduPanOutputs extends AbstractStreamFileOutput {

    // Passes metadata, parent and engine context through unchanged; no fields are set here.
    public BaiduPanOutputs(FlowNodeMetadata flowNodeMetadata,
            FlowNode parent, EngineContext engineContext) {
        super(flowNodeMetadata, parent, engineContext);
    }

    @Override
    protected UniformFileBroker createBroker(UflBrokerConfiguration uflBrokerConfiguration) {
        // Returns a fresh broker per call, taking URL, base directory and property parameters from
        // the configuration in that positional order.
        return new BaiduPanUFLBroker(uflBrokerConfiguration.getUrl(), uflBrokerConfiguration.getBaseDir(),
                uflBrokerConfiguration.getPropParams());
    }

}

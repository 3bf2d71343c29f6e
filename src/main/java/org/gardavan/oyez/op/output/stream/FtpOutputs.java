/*
 * Defines an output operator that writes an incoming data stream over FTP on top of
 * AbstractStreamFileOutput. Unlike FtpOutput, it takes /dataStream rather than /dataBytes, and its
 * only logic of its own is creating an FtpUFLBroker from the broker configuration.
 */
package org.gardavan.oyez.op.output.stream;

import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.brackets.ufl.ftp.FtpUFLBroker;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

/**
 * Declares one required input port, streamIn, of flow type /dataStream, and no output ports.
 */
@OpDefiner(name = "FtpOutputs", type = "Output", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = @Port(name = "streamIn", flowDataType = "/dataStream", option = false), outputPorts = {}, parameters = "", compoxes = {})
public class FtpOutputs extends AbstractStreamFileOutput {

    public FtpOutputs(FlowNodeMetadata flowNodeMetadata, FlowNode parent,
            EngineContext engineContext) {
        super(flowNodeMetadata, parent, engineContext);
    }

    @Override
    protected UniformFileBroker createBroker(
            UflBrokerConfiguration uflBrokerConfiguration) {
        // Passes URL, base directory and property parameters in that order, so the broker matches
        // those made by FtpInput and FtpOutput.
        return new FtpUFLBroker(uflBrokerConfiguration.getUrl(),
                uflBrokerConfiguration.getBaseDir(),
                uflBrokerConfiguration.getPropParams());
    }
}

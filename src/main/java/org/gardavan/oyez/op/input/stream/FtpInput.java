/*
 * Defines an input operator that reads a data stream over FTP. The constructor passes its
 * arguments straight to AbstractBracketInput, and the class's only logic of its own is building an
 * FtpUFLBroker from the broker configuration.
 */
package org.gardavan.oyez.op.input.stream;

import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.brackets.ufl.ftp.FtpUFLBroker;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

/**
 * Registers the operator with no input ports and one required output port, streamOut. That port
 * carries /dataStream and accepts at most one connection.
 */
@OpDefiner(name = "FtpInput", type = "Input", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = {}, outputPorts = @Port(name = "streamOut", flowDataType = "/dataStream", connectionLimit = 1, option = false), parameters = "")
public class FtpInput extends AbstractBracketInput {

    public FtpInput(FlowNodeMetadata operatorMetadata,
            FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected UniformFileBroker createBroker(
            UflBrokerConfiguration uflBrokerConfiguration) {
        // Passes the configuration's URL, base directory and property parameters in that order,
        // and returns a new broker on every call.
        return new FtpUFLBroker(uflBrokerConfiguration.getUrl(),
                uflBrokerConfiguration.getBaseDir(),
                uflBrokerConfiguration.getPropParams());
    }

}

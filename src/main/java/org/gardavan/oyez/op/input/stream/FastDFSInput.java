/*
 * Plugs FastDFS storage into the inherited bracket input behaviour by overriding createBroker, so
 * the operator declares no input ports and one required stream output port.
 */
package org.gardavan.oyez.op.input.stream;

import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.brackets.ufl.cos.fastdfs.FastDFSUFLBroker;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "FastDFSInput", type = "Input", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = {}, outputPorts = { @Port(name = "streamOut", flowDataType = "/dataStream", connectionLimit = 1, option = false) }, parameters = "")
public class FastDFSInput extends AbstractBracketInput
{
    public FastDFSInput(FlowNodeMetadata operatorMetadata, FlowNode parent,
	    EngineContext engineContext)
    {
	super(operatorMetadata, parent, engineContext);
    }

    // Passes the configured URL, base directory and property parameters unchanged to a new
    // FastDFSUFLBroker; every call builds a fresh broker.
    @Override
    protected UniformFileBroker createBroker(
	    UflBrokerConfiguration uflBrokerConfiguration)
    {
	return new FastDFSUFLBroker(uflBrokerConfiguration.getUrl(),
		uflBrokerConfiguration.getBaseDir(),
		uflBrokerConfiguration.getPropParams());
    }
}

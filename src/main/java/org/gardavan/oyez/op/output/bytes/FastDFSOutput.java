/*
 * Plugs FastDFS storage into the inherited bytes-file output behaviour by overriding createBroker,
 * so the operator takes one required /dataBytes input and has no output ports.
 */
package org.gardavan.oyez.op.output.bytes;

import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.brackets.ufl.cos.fastdfs.FastDFSUFLBroker;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "FastDFSOutput", type = "Output", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = @Port(name = "bytesIn", flowDataType = "/dataBytes", option = false), outputPorts = {}, parameters = "", compoxes = {})
public class FastDFSOutput extends AbstractBytesFileOutput
{
    public FastDFSOutput(FlowNodeMetadata flowNodeMetadata, FlowNode parent,
	    EngineContext engineContext)
    {
	super(flowNodeMetadata, parent, engineContext);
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

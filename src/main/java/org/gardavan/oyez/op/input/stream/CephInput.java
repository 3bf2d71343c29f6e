/*
 * Registers an input operator with no input ports and one stream output port, and gives its
 * inherited base a Ceph file broker built from the broker configuration passed in. Its only logic
 * of its own is the broker factory method.
 */
package org.gardavan.oyez.op.input.stream;

import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.ceph.CephUFLBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "CephInput", type = "Input", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = {}, outputPorts = {
        @Port(name = "streamOut", connectionLimit = 1, flowDataType = "/dataStream", option = false) }, parameters = "")
public class CephInput extends AbstractBracketInput
{

    public CephInput(FlowNodeMetadata operatorMetadata, FlowNode parent,
	    EngineContext engineContext)
    {
	super(operatorMetadata, parent, engineContext);
    }

    // The base class calls this hook for its broker; the URL, base directory and property
    // parameters pass to CephUFLBroker unchanged and unchecked.
    @Override
    protected UniformFileBroker createBroker(
	    UflBrokerConfiguration uflBrokerConfiguration)
    {
	return new CephUFLBroker(uflBrokerConfiguration.getUrl(),
		uflBrokerConfiguration.getBaseDir(),
		uflBrokerConfiguration.getPropParams());
    }

}

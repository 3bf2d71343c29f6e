/*
 * Registers an output operator that takes stream data on one required port and hands a Ceph file
 * broker to its stream-file output base. It declares no parameters and no outputs, so any settings
 * arrive only through the broker configuration.
 */
package org.gardavan.oyez.op.output.stream;

import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.ceph.CephUFLBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

/**
 * Unlike the input operator's streamOut, streamIn sets no connectionLimit here.
 */
@OpDefiner(name = "CephOutputs", type = "Output", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = {
        @Port(name = "streamIn", flowDataType = "/dataStream", option = false) }, outputPorts = {}, parameters = "", compoxes = {})
public class CephOutputs extends AbstractStreamFileOutput
{

    public CephOutputs(FlowNodeMetadata flowNodeMetadata, FlowNode parent,
	    EngineContext engineContext)
    {
	super(flowNodeMetadata, parent, engineContext);
    }

    // Hands the configuration's URL, base directory and property parameters straight to
    // CephUFLBroker, with no validation in this method.
    @Override
    protected UniformFileBroker createBroker(
	    UflBrokerConfiguration uflBrokerConfiguration)
    {
	return new CephUFLBroker(uflBrokerConfiguration.getUrl(),
		uflBrokerConfiguration.getBaseDir(),
		uflBrokerConfiguration.getPropParams());
    }

}

/*
 * Declares an output operator with one required input port, streamIn, of flow type /dataStream,
 * and no output ports. Construction passes straight to AbstractStreamFileOutput, and the only
 * addition is a local broker for writing the incoming streams.
 */
package org.gardavan.oyez.op.output.stream;

import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.brackets.ufl.local.LocalUFLBroker;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "LocalOutputs",
		type = "Output",
		version = "1.0", portrait = "",
		computionFramework = "oyez",
		replica = -1,
		inputPorts = {@Port(option = false,
				name = "streamIn",
				flowDataType = "/dataStream")},
		outputPorts = {},
		parameters = "", compoxes = {})
public class LocalOutputs extends AbstractStreamFileOutput
{
	public LocalOutputs(FlowNodeMetadata flowNodeMetadata,
			FlowNode parent, EngineContext context)
	{
		super(flowNodeMetadata, parent, context);
	}

	// Overrides the broker hook with a LocalUFLBroker built from the configuration's URL, base
	// directory and property parameters.
	@Override
	protected UniformFileBroker createBroker(
			UflBrokerConfiguration uflBrokerConfiguration)
	{
		return new LocalUFLBroker(uflBrokerConfiguration.getUrl(),
				uflBrokerConfiguration.getBaseDir(),
				uflBrokerConfiguration.getPropParams());
	}
}

/*
 * Declares a debug-type input operator that has no input ports and one required output port,
 * streamOut, of flow type /dataStream, limited to one connection. Construction passes straight to
 * AbstractBracketInput, and the only behaviour added here is choosing a local broker as the file
 * source.
 */
package org.gardavan.oyez.op.input.stream;

import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.brackets.ufl.local.LocalUFLBroker;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "LocalFileInput",
        type = "Debug",
        version = "1.0", portrait = "",
        computionFramework = "oyez",
        replica = -1,
        inputPorts = {},
        outputPorts = {@Port(option = false,
                name = "streamOut",
                flowDataType = "/dataStream",
                connectionLimit = 1)}, parameters = "")
public class LocalBracketFileInput extends AbstractBracketInput
{
	public LocalBracketFileInput(FlowNodeMetadata operatorMetadata,
			FlowNode parent, EngineContext engineContext)
	{
		super(operatorMetadata, parent, engineContext);
	}

	// Overrides the broker hook with a LocalUFLBroker built from the configuration's URL, base
	// directory and property parameters, passed on unchanged.
	@Override
	protected UniformFileBroker createBroker(
			UflBrokerConfiguration uflBrokerConfiguration)
	{
		return new LocalUFLBroker(uflBrokerConfiguration.getUrl(),
				uflBrokerConfiguration.getBaseDir(),
				uflBrokerConfiguration.getPropParams());
	}
}

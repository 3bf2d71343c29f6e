/*
 * Registers an Input-type operator with no input ports and a single stream output port that
 * accepts one connection. Everything except broker creation is inherited, and this class points
 * the superclass at GridFS.
 */
package org.gardavan.oyez.op.input.stream;

import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.brackets.ufl.gridfs.GridFsUFLBroker;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "GridFsInput", type = "Input",
   version = "1.0", portrait = "", computionFramework = "oyez",
   replica = -1, inputPorts = {},
   outputPorts = @Port(name = "streamOut",
         flowDataType = "/dataStream", connectionLimit = 1, option = false),
   parameters = "")
public class GridFsInput extends AbstractBracketInput
{
	public GridFsInput(FlowNodeMetadata operatorMetadata, FlowNode parent,
			EngineContext engineContext)
	{
		super(operatorMetadata, parent, engineContext);
	}

	// The superclass passes in its broker configuration. Its URL, base directory and property
	// parameters go straight to the GridFS broker, so any checks on those values happen there or
	// before this call.
	protected UniformFileBroker createBroker(UflBrokerConfiguration uflBrokerConfiguration)
	{
		return new GridFsUFLBroker(uflBrokerConfiguration.getUrl(), uflBrokerConfiguration.getBaseDir(),
				 uflBrokerConfiguration.getPropParams());
	}	
}

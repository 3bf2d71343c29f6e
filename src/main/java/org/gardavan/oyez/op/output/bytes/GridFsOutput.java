/*
 * Registers an Output-type operator with one byte-data input port and no output ports. Everything
 * except broker creation is inherited from the byte file output base, and the broker returned here
 * makes that base write to GridFS.
 */
package org.gardavan.oyez.op.output.bytes;

import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.brackets.ufl.gridfs.GridFsUFLBroker;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "GridFsOutput", type = "Output",
   version = "1.0", portrait = "", computionFramework = "oyez",
   replica = -1,
   inputPorts = @Port(name = "bytesIn",
         flowDataType = "/dataBytes", option = false),
   outputPorts = {}, parameters = "", compoxes = {})
public class GridFsOutput extends AbstractBytesFileOutput 
{

	public GridFsOutput(FlowNodeMetadata flowNodeMetadata, FlowNode parent,
			EngineContext engineContext)
	{
		super(flowNodeMetadata, parent, engineContext);
	}

	// The superclass supplies the configuration. Its URL, base directory and property parameters
	// are handed unchanged to the GridFS broker, which is the only GridFS-specific piece of this
	// operator.
	protected UniformFileBroker createBroker(UflBrokerConfiguration uflBrokerConfiguration)
	{
		return new GridFsUFLBroker(uflBrokerConfiguration.getUrl(), uflBrokerConfiguration.getBaseDir(),
				 uflBrokerConfiguration.getPropParams());
	}	
}

/*
 * Registers an SFTP-backed Output operator that takes /dataBytes on a single bytesIn port and has
 * no output ports; its only behaviour here is giving the bytes-output base an SFTP broker.
 */
package org.gardavan.oyez.op.output.bytes;

import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.brackets.ufl.sftp.SFtpUFLBroker;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "SFtpOutput", type = "Output", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = {@Port(name = "bytesIn", flowDataType = "/dataBytes", option = false)}, outputPorts = { }, parameters = "", compoxes = {})
public class SFtpOutput extends AbstractBytesFileOutput {

	// Hands the metadata, parent node and engine context to the base constructor and keeps no
	// state of its own.
	public SFtpOutput(FlowNodeMetadata flowNodeMetadata, FlowNode parent, EngineContext engineContext) {
		super(flowNodeMetadata, parent, engineContext);
	}

	// Builds a new SFTP broker from the configuration's URL, base directory and property
	// parameters, passed in that order.
	@Override
	protected UniformFileBroker createBroker(UflBrokerConfiguration uflBrokerConfiguration) {
		return new SFtpUFLBroker(uflBrokerConfiguration.getUrl(), uflBrokerConfiguration.getBaseDir(),
				uflBrokerConfiguration.getPropParams());
	}
}

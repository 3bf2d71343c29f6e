/*
 * Registers an SFTP-backed Output operator that takes /dataStream on a single streamIn port and
 * has no output ports; its only behaviour here is giving the stream-output base an SFTP broker.
 */
package org.gardavan.oyez.op.output.stream;

import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.brackets.ufl.sftp.SFtpUFLBroker;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "SFtpOutputs", type = "Output", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = {@Port(name = "streamIn", flowDataType = "/dataStream", option = false)}, outputPorts = { }, parameters = "", compoxes = {})
public class SFtpOutputs extends AbstractStreamFileOutput {

	// Hands the metadata, parent node and engine context to the base constructor and keeps no
	// state of its own.
	public SFtpOutputs(FlowNodeMetadata flowNodeMetadata, FlowNode parent, EngineContext engineContext) {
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

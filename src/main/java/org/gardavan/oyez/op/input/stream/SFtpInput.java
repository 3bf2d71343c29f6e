/*
 * Registers an SFTP-backed Input operator with no input ports and one streamOut port of type
 * /dataStream, capped at one connection; the class itself only supplies the broker that its
 * abstract base asks for.
 */
package org.gardavan.oyez.op.input.stream;

import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.brackets.ufl.sftp.SFtpUFLBroker;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "SFtpInput", type = "Input", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = { }, outputPorts = @Port(name = "streamOut", flowDataType = "/dataStream", connectionLimit = 1, option = false), parameters = "")
public class SFtpInput extends AbstractBracketInput {

	// Hands the metadata, parent node and engine context to the base constructor and keeps no
	// state of its own.
	public SFtpInput(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

	// Builds a new SFTP broker from the configuration's URL, base directory and property
	// parameters, passed in that order.
	@Override
	protected UniformFileBroker createBroker(UflBrokerConfiguration uflBrokerConfiguration) {
		return new SFtpUFLBroker(uflBrokerConfiguration.getUrl(), uflBrokerConfiguration.getBaseDir(),
				uflBrokerConfiguration.getPropParams());
	}

}

/*
 * Declares an oyez output operator for byte data that differs from AbstractBytesFileOutput only by
 * supplying a CosUFLBroker; the constructor simply forwards to the superclass.
 */
package org.gardavan.oyez.op.output.bytes;

import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.brackets.ufl.cos.CosUFLBroker;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

/**
 * One required input port, bytesIn, accepts /dataBytes; no output ports, parameters or compoxes
 * are declared.
 */
@OpDefiner(name = "COSOutput", type = "Output", version = "1.0", portrait = "",
		computionFramework = "oyez", replica = -1,
		inputPorts = { @Port(name = "bytesIn", flowDataType = "/dataBytes",
				option = false) }, outputPorts = {}, parameters = "",
		compoxes = {})
public class COSOutput extends AbstractBytesFileOutput {

	public COSOutput(FlowNodeMetadata flowNodeMetadata, FlowNode parent,
			EngineContext engineContext) {
		super(flowNodeMetadata, parent, engineContext);
	}

	@Override
	protected UniformFileBroker createBroker(
			UflBrokerConfiguration brokerConf) {
		// Each call returns a fresh broker whose URL, base directory and property parameters come
		// unchanged from the configuration.
		return new CosUFLBroker(brokerConf.getUrl(), brokerConf.getBaseDir(),
				brokerConf.getPropParams());
	}
}
